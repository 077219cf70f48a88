/*
 * Keeps the semantic-highlighting positions of one document category in step with each document
 * change. Every position is compared with the replaced range: positions after it are shifted by
 * the net length change, positions before it are left alone, and overlapping ones are collapsed,
 * trimmed, extended or split. Runs of identifier characters (Character.isJavaIdentifierPart) at
 * the edges of the inserted text are absorbed into the adjoining position, so typing inside or
 * next to a token extends its highlight. Positions are expected to be sorted and non-overlapping,
 * and at most one split-off position is handed to the presenter after the loop.
 */
package se.melnenex.sicstus.editor;

import java.util.Arrays;

import org.eclipse.jface.text.BadPositionCategoryException;
import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IPositionUpdater;
import org.eclipse.jface.text.Position;

import se.melnenex.sicstus.utils.Utils;

public class HighlightingPositionUpdater implements IPositionUpdater {
        /**
         * Creates and registers the position split off when an edit lands strictly inside an
         * existing one.
         */
        private final SemanticHighlightingPresenter iSemanticHighlightingPresenter;
        /**
         * Position category whose positions this updater reads from the document.
         */
        private final String fCategory;

        public HighlightingPositionUpdater(SemanticHighlightingPresenter semanticHighlightingPresenter, String category) {
            iSemanticHighlightingPresenter = semanticHighlightingPresenter;
            fCategory = category;
        }

        @Override
        public void update(DocumentEvent event) {
            // Document Positions: position.offset <= next.offset and exclusiveEnd(position) <= next.offset;
            // Event: event.offset <= event.offset+event.getLength()
            final int eventOffset = event.getOffset();
            final int eventOldLength = event.getLength();
            // Exclusive end of the replaced range in the old text; for a pure insertion it equals
            // eventOffset.
            final int eventEnd = eventOffset + eventOldLength;

            try {

                // Throws BadPositionCategoryException when the category is not registered, and
                // then nothing is updated. The loop changes these Position objects in place.
                Position[] positions= event.getDocument().getPositions(fCategory);
                assert(Utils.invariant(SemanticHighlightingPresenter.NO_VERIFY_SORTING || SemanticHighlightingPresenter.isSorted(Arrays.asList(positions))));

                // Right half of a split, kept out of the array until the loop ends; the assertions
                // allow only one per event.
                HighlightedPosition newPosition = null;
                for (int i= 0; i != positions.length; i++) {

                    HighlightedPosition position= (HighlightedPosition)positions[i];
                    assert(Utils.invariant(SemanticHighlightingPresenter.NO_VERIFY_SORTING || SemanticHighlightingPresenter.isSorted(Arrays.asList(positions).subList(0, i))));
                    final int offset = position.getOffset();
                    final int length = position.getLength();
                    final int end = offset+length;

                    assert(Utils.invariant(SemanticHighlightingPresenter.NO_VERIFY_SORTING || SemanticHighlightingPresenter.isSorted(Arrays.asList(positions).subList(0, i))));
                    // Both range tests are strict, so an edit that ends exactly where a position
                    // starts, or starts exactly where it ends, falls to the overlap branch.
                    // Example: inserting at offset 10 next to a position 10+5 gives eventEnd 10,
                    // which is not below 10.
                    if (eventEnd < offset) {
                        updateWithPrecedingEvent(position, event);
                        assert(Utils.invariant(SemanticHighlightingPresenter.NO_VERIFY_SORTING || SemanticHighlightingPresenter.isSorted(Arrays.asList(positions).subList(0, i+1))));
                    } else if (end < eventOffset) {
                        updateWithSucceedingEvent(position, event);
                        assert(Utils.invariant(SemanticHighlightingPresenter.NO_VERIFY_SORTING || SemanticHighlightingPresenter.isSorted(Arrays.asList(positions).subList(0, i+1))));
                    } else {
                        /*
                         * 4 subcases involve positions whose range overlap the event range:
                         * (NOTE that a zero-length onverlap still counts as an overlap)
                         * a) The position is strictly included in the event range.
                         *   If the event-range empty: this case is impossible to determine since the definition of a
                         *   strict overlap requires a non-empty intersection.
                         * b) the event range is strictly included in the positions's range.
                         * c) the start of the position is included in the event range.
                         * d) the end of the position is included in the event range.
                         */
                        // We later want to trim away any occurence of a prefix of the new event text.
                        String eventText = eventText(event);
                        // Example: replacing two characters with "x+yz" gives new length 4,
                        // increase 2, identifier prefix 1 ("x") and identifier suffix 2 ("yz").
                        final int eventNewLength = eventText.length();
                        final int eventLengthIncrease = eventNewLength - eventOldLength;
                        final int newEventEnd = eventEnd + eventLengthIncrease;
                        final int includablePrefixLength = includablePrefixLength(eventText);
                        final int includableSuffixLength = includableSuffixLength(eventText);
                        // The left limit this position may not be moved or grown past. It is the
                        // larger end of the previous array element and of a pending split-off
                        // position, which lies between them but is not yet in the array; it is 0
                        // for the first position.
                        Position pre1 = i > 0 ? positions[i-1] : null;
                        Position pre2 = newPosition != null ? newPosition : pre1;
                        int previousPositionExclusiveEnd;
                        if (pre1 == null) {
                            previousPositionExclusiveEnd = 0;
                        } else {
                            int exclusiveEnd = exclusiveEnd(pre1);
                            int prevex2 = exclusiveEnd(pre2);
                            previousPositionExclusiveEnd = Math.max(exclusiveEnd, prevex2);
                        }

                        // Also covers equal ranges and an empty insertion at a zero-length
                        // position. The two-argument update keeps the deleted flag and leaves an
                        // empty marker at the event offset, never before the previous end.
                        // Example: previous position already cut back to end at 6, this position
                        // 6+2, event at 4: the marker offset is max(6, 4) = 6.
                        if (eventOffset <= offset && end <= eventEnd) {
                            // Event range is wider than or the same as the position's. The position should be an empty marker.
                            position.delete();
                            int deletedOffset = Math.max(previousPositionExclusiveEnd, event.getOffset());
                            position.update(deletedOffset, 0);
                            assert(Utils.invariant(previousPositionExclusiveEnd <= position.getOffset()));
                        } else if (offset < eventOffset && eventEnd < end) {
                            /*
                             * The event range is strictly within the position range:
                             * split the position into two, and give the second a new position.
                             */
                            assert(Utils.invariant(newPosition == null));
                            // Returns null when the position simply grows or shrinks, otherwise
                            // the right half of a split.
                            newPosition = updateWithStrictlyIncludedEvent(position, event);
                            assert(Utils.invariant(previousPositionExclusiveEnd <= position.getOffset()));
                            assert(newPosition==null || Utils.invariant(exclusiveEnd(position) <= newPosition.getOffset()));
                        } else if (eventEnd < end) {
                            /*
                             * The position starts in the event range but ends after the event range.
                             * Remove the covered part, and extend to include the event's new text.
                             */
                            assert(Utils.invariant(eventOffset <= offset && offset <= eventEnd && eventEnd < end));
                            // The position starts inside the replaced range and ends after it: the
                            // covered part is dropped and the rest starts at the new event end.
                            // Example: position 10+6, event at 8 of length 4 with text "a+bc":
                            // newEventEnd is 12 and 2 characters are covered, giving 12+4. The
                            // suffix "bc" then pulls it left to 10+6 if the previous end is at
                            // most 10.
                            final int coveredPrefixLength = eventEnd - offset;
                            assert(Utils.invariant(length > coveredPrefixLength));
                            int newPositionOffset = newEventEnd;
                            int newPositionLength = length - coveredPrefixLength;

                            // Trailing identifier characters are absorbed only when that does not
                            // reach into the previous position; otherwise they stay unhighlighted.
                            if (includableSuffixLength > 0) {
                                int newPositionOffsetLeft = newEventEnd-includableSuffixLength;
                                if (previousPositionExclusiveEnd <= newPositionOffsetLeft) {
                                    assert(Utils.invariant(newPositionOffsetLeft < newPositionOffset));
                                    int leftGrowth = newPositionOffset - newPositionOffsetLeft;
                                    newPositionOffset -= leftGrowth;
                                    newPositionLength += leftGrowth;
                                } else {
                                    // We cannot extend since we would reach into the previous position
                                }
                            }
                            update(position, newPositionOffset, newPositionLength);
                            assert(Utils.invariant(previousPositionExclusiveEnd <= position.getOffset()));
                        } else {
                            /*
                             * (...< (...< >...) ...>)
                             * The position starts before but ends in the event range:
                             *
                             * Remove the covered part, and extend to include the event's prefix.
                             */
                            assert(Utils.invariant( offset < eventOffset && eventOffset <= end && end <= eventEnd));
                            assert(Utils.invariant(newPosition == null));
                            // The position starts before the replaced range and ends inside it:
                            // the offset stays and the length is cut to the event offset plus the
                            // leading identifier run. Example: position 5+5, event at 8 of length
                            // 4 with text "ab+c": new length 8+2-5 = 5.
                            int leftEventHalfEnd = eventOffset+includablePrefixLength;
                            final int newLength = leftEventHalfEnd - offset;
                            setLength(position, newLength);
                            assert(Utils.invariant(previousPositionExclusiveEnd <= position.getOffset()));
                            assert(newPosition==null || Utils.invariant(exclusiveEnd(position) <= newPosition.getOffset()));
                        }

                        assert(Utils.invariant(previousPositionExclusiveEnd <= position.getOffset()));
                    }

                    assert(Utils.invariant(SemanticHighlightingPresenter.NO_VERIFY_SORTING || SemanticHighlightingPresenter.isSorted(Arrays.asList(positions).subList(0, i+1))));
                }

                assert(Utils.invariant(SemanticHighlightingPresenter.NO_VERIFY_SORTING || SemanticHighlightingPresenter.isSorted(Arrays.asList(positions))));
                assert(Utils.invariant(SemanticHighlightingPresenter.NO_VERIFY_SORTING || SemanticHighlightingPresenter.isSorted(Arrays.asList(event.getDocument().getPositions(fCategory)))));

                // Added only after the walk, through the presenter, so it never joins the array
                // being traversed.
                if (newPosition != null) {
                    iSemanticHighlightingPresenter.addPositionFromUI(newPosition);
                    assert(Utils.invariant(SemanticHighlightingPresenter.NO_VERIFY_SORTING || SemanticHighlightingPresenter.isSorted(Arrays.asList(positions))));
                    assert(Utils.invariant(SemanticHighlightingPresenter.NO_VERIFY_SORTING || SemanticHighlightingPresenter.isSorted(Arrays.asList(event.getDocument().getPositions(fCategory)))));
                }

            } catch (BadPositionCategoryException e) {
                // An unregistered category leaves every position untouched.
                assert(Utils.tellme());
            }
        }

        /**
         * First offset after the position.
         */
        private static int exclusiveEnd(Position position) {
            return position.getOffset() + position.getLength();
        }

        private void updateWithPrecedingEvent(HighlightedPosition position, DocumentEvent event) {
            assert(Utils.invariant( event.getOffset() + event.getLength() < position.getOffset()));
            // The event is before this item, so just adjust the offset.
            final int eventNewLength = eventText(event).length();
            // Net length change of the edit. Replacing 3 characters with 5 moves the position
            // right by 2; deleting 3 moves it left by 3.
            final int deltaLength = (eventNewLength-event.getLength());
            position.setOffset(position.getOffset()+deltaLength);
        }

        /**
         * Text before the event keeps its offsets, so the position needs no change.
         */
        private void updateWithSucceedingEvent(HighlightedPosition position, DocumentEvent event) {
            assert(Utils.invariant( exclusiveEnd(position)< event.getOffset()));
            // Succeeding event range, so no need to change the semantic highlight
        }

        /**
         * Called only when the event lies strictly inside the position. Split example: position
         * 10+10, event at 14 of length 2, text "a b": prefix 1, suffix 1 and fullNewLength 11. The
         * left part becomes 10+5, covering through "a", and the right part 16+5 covers "b" and the
         * shifted tail ending at 21.
         */
        private HighlightedPosition updateWithStrictlyIncludedEvent(HighlightedPosition position, DocumentEvent event) {
            final int offset = position.getOffset();
            final int length = position.getLength();
            final int end = offset+length;

            final int eventOffset = event.getOffset();
            final int eventLength = event.getLength();
            final int eventEnd = eventOffset+eventLength;

            assert(Utils.invariant(offset < eventOffset && eventEnd < end));

            final String newText = eventText(event);
            final int eventNewLength = newText.length();
            final int fullNewLengthIncrease = eventNewLength - eventLength;
            final int fullNewLength = length + fullNewLengthIncrease;

            final int includablePrefixLength = includablePrefixLength(newText);
            final int includableSuffixLength = includableSuffixLength(newText);
            // Also true for empty text, so a deletion inside the position shrinks it instead of
            // splitting it.
            if (includablePrefixLength == eventNewLength) {
                // The new text consists only of identifier characters, so the position just grows
                setLength(position, fullNewLength);
                return null;
            }

            // Left part: from the start up to the edit, plus the leading identifier characters of
            // the new text.
            final int leftLength = (eventOffset - offset) + includablePrefixLength;
            assert(Utils.invariant(leftLength > 0));

            // The right part ends at the position's grown or shrunk end and covers the trailing
            // identifier characters plus the untouched tail.
            final int rightEnd = offset + fullNewLength;
            final int rightLength = includableSuffixLength + (end - eventEnd);
            final int rightOffset = rightEnd - rightLength;
            assert(Utils.invariant(rightLength > 0));

            setLength(position, leftLength);
            assert(Utils.invariant(exclusiveEnd(position) < rightOffset));
            // The new position takes the same style and is returned to update, which registers it
            // after the loop.
            return iSemanticHighlightingPresenter.createHighlightedPosition(rightOffset, rightLength, position.getHighlighting());
        }

        /**
         * Counts leading identifier characters: "ab+" gives 2 and empty text gives 0.
         */
        private int includablePrefixLength(String newText) {
            final int eventNewLength = newText.length();
            int includedLength = 0;
            while (includedLength < eventNewLength && Character.isJavaIdentifierPart(newText.charAt(includedLength))) {
                ++includedLength;
            }
            return includedLength;
        }

        /**
         * Counts trailing identifier characters: "x+yz" gives 2, and for "abc" both this and the
         * prefix length are 3.
         */
        private int includableSuffixLength(String newText) {
            // NOTE: includablePrefixLength and includableSuffixLength may overlap. Ensure they behave nicely.
            return newText.length()-excludedPrefixLength(newText);
        }

        /**
         * Returns the index where the trailing identifier run begins: "x+yz" gives 2 and "abc"
         * gives 0.
         */
        private int excludedPrefixLength(String newText) {
            int excludedLength = newText.length();
            while (excludedLength > 0 && Character.isJavaIdentifierPart(newText.charAt(excludedLength-1))) {
                --excludedLength;
            }
            return excludedLength;
        }

        private String eventText(DocumentEvent event) {
            // Event text may be null; it is treated as empty so the length arithmetic still works.
            String newText = event.getText();
            if (newText != null) {
                return newText;
            }
            return "";
        }

        private static void setLength(HighlightedPosition position, int length) {
            // Callers must pass a positive length; zero-length positions are only made through the
            // deleted-marker path.
            assert(Utils.expect(length > 0));
            position.setLength(length);
        }

        private static void update(HighlightedPosition position, int offset, int length) {
            // Offset must be non-negative and length positive.
            assert(Utils.invariant(offset >= 0));
            assert(Utils.expect(length > 0));
            position.update(offset, length);
        }

    }
