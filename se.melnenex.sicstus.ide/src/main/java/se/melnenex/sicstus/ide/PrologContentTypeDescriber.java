/*
 * Tells the content-type framework whether a file is Prolog source and which charset it uses, by
 * looking only at its first bytes or characters. A byte stream is first probed for a UTF byte
 * order mark or a leading "#!". Without a BOM, and always for a Reader, the first non-blank line
 * is read and checked for "#!" and for an Emacs "-*- ... coding: ... -*-" line. The findings go
 * into a private property map keyed by the qualified string constants, and internalDescribe turns
 * that map into a VALID or INVALID verdict and sets the requested charset and BOM on the
 * description. A "#!" start makes the content INVALID, and with no coding found ISO-8859-1 is
 * reported while a static switch is on.
 */
package se.melnenex.sicstus.ide;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.core.runtime.content.IContentDescription;
import org.eclipse.core.runtime.content.ITextContentDescriber;

import se.melnenex.sicstus.utils.Utils;

public class PrologContentTypeDescriber 
    implements ITextContentDescriber {
    
    /**
     * Charset reported when no coding is found and fooPretendDefaultCharset is set; it is already
     * a canonical Java name, so it is set without being canonicalized.
     */
    private static final String DEFAULT_CHARSET = "ISO-8859-1";
    
    /** {@code .* -[*]- ... coding: CODING ... [;\t ].* -[*]- .*} */
    private static final Pattern CODING_PATTERN2 = Pattern.compile(".*-[*]-.*coding:[ \t]*([---a-zA-Z0-9_]+)[ \t]*(([;\t ].*)|())-[*]-.*");
    
    /** Coding within the text between two -*- markers; the coding is group(2). */
    private static final Pattern CODING_PATTERN = Pattern.compile(".*([;\t ]|^)coding:[ \t]*([---A-Za-z0-9!$%&*+.^_{|}~]+)(([;\t ].*)|([\t ]))");
    
    /** Pattern for emacs line. group(0) is the emacs line. */
    private static final Pattern EMACS_LINE_PATTERN = Pattern.compile(".*-[*]-.*-[*]-.*");
    
    /**
     * The two description properties this describer can fill in; internalDescribe sets each one
     * only when the caller has requested it.
     */
    private static final QualifiedName[] SUPPORTED_OPTIONS = new QualifiedName[] {
        IContentDescription.CHARSET,
        IContentDescription.BYTE_ORDER_MARK,
    };
    
    /**
     * Prefix for the keys of the internal property map passed between the fill methods and
     * internalDescribe; these keys are never set on the description itself.
     */
    private static final String QUALIFIER = "se.melnenex.sicstus.PrologContentTypeDescriber.";
    
    private static final String BOM = QUALIFIER + "bom";
    private static final String CHARSET = QUALIFIER + "charset";
    private static final String HAS_EMACS_LINE = QUALIFIER + "emacsLine";
    private static final String HAS_HASH_BANG = QUALIFIER + "hashBang";
    
    /**
     * Caps on how much input is examined: readFirstNonBlankLine consumes at most this many bytes
     * or chars, leading newlines included, while the BOM probe reads at most three bytes.
     */
    private static final int MAX_LOOKAHEAD_BYTES = 1024;
    private static final int MAX_LOOKAHEAD_CHARS = 1024;
    
    /** {@code '#','!'} */
    private static final byte[] BOM_HASH_BANG = new byte[]{35, 33};
    
    /** 
     * Value of {@code isBinary} when describing an InputStream;
     * a Reader is described with the negation.
     **/
    private static final boolean IS_BINARY = true;
    
    // when set, the default charset is reported if no coding is found
    private static volatile boolean fooPretendDefaultCharset = true;
    /**
     * Swaps the static switch and returns the previous value so a caller can restore it
     * afterwards; because the field is volatile, describers on other threads see the new value.
     */
    public static boolean setPretendDefaultCharset(boolean value) {
    	boolean oldValue = fooPretendDefaultCharset;
    	fooPretendDefaultCharset = value;
		return oldValue;
	}
    
	@Override
	public int describe(InputStream input, IContentDescription description) throws IOException {
		// Stream path: fillContentProperties probes for a BOM and, failing that, parses the first
		// line; IS_BINARY routes internalDescribe to its stream branches.
		return internalDescribe(description, fillContentProperties(input, new HashMap<String, Object>()), IS_BINARY);
	}

	@Override
	public int describe(Reader input, IContentDescription description) throws IOException {
		// Reader path: the characters are already decoded, so there is no BOM to probe and only
		// the first non-blank line is examined; the negated flag selects the Reader branch of
		// internalDescribe.
		return internalDescribe(description, fillContentLineProperties(readFirstNonBlankLine(input, MAX_LOOKAHEAD_CHARS), new HashMap<String, Object>()), !IS_BINARY);
	}
	
	private Map<String, Object> fillContentProperties(InputStream input, Map<String, Object> properties) throws IOException {
		byte[] bom;
		// getByteOrderMark consumes up to three bytes; the reset in finally rewinds the stream to
		// its mark, so the probe leaves nothing consumed even when it throws.
		try {
            bom = getByteOrderMark(input);
        } finally {
            input.reset();
        }
		if (bom != null) {
		    String bomEncoding = null;
		    // A "#!" start is only flagged: the stream stays at its mark and no first line is
		    // read, since internalDescribe returns INVALID on this flag anyway.
		    if (Arrays.equals(BOM_HASH_BANG, bom)) {
		    	properties.put(HAS_HASH_BANG, Boolean.TRUE);
		    } else {
                if (Arrays.equals(IContentDescription.BOM_UTF_16BE, bom)) {
                    bomEncoding="UTF-16BE";
                } else if (Arrays.equals(IContentDescription.BOM_UTF_16LE, bom)) {
                    bomEncoding="UTF-16LE";
                } else if (Arrays.equals(IContentDescription.BOM_UTF_8, bom)) {
                    bomEncoding="UTF-8";
                } else {
                    assert Utils.invariant(false);
                    return properties;
                }
		    	// Steps past the BOM, three bytes for EF BB BF or two for FE FF and FF FE; when a
		    	// BOM names the charset, the coding line is not parsed.
		    	input.skip(bom.length); // NOTE: This works also if bom length is different from above expectation.
		    	properties.put(BOM, bom);
		    	properties.put(CHARSET, bomEncoding);
		    }
		} else {
			// No BOM: after the reset the stream starts again from its mark, leading newlines are
			// skipped, and the first line is decoded as ISO-8859-1, one char per byte.
			fillContentLineProperties(readFirstNonBlankLine(input, MAX_LOOKAHEAD_BYTES), properties);
		}
		return properties;
	}
	
	private Map<String, Object> fillContentLineProperties(String line, Map<String, Object> properties) throws IOException {
		// Catches "#!" on the first non-blank line. This covers Reader input and streams that
		// begin with blank lines, e.g. "\n#!/bin/sh", whose first two bytes hold no "#!".
		if (line.length() >= 2 && "#!".regionMatches(0, line, 0, 2)) {
			assert Utils.tellme();
		    properties.put(HAS_HASH_BANG, Boolean.TRUE);
		}
		// EMACS_LINE_PATTERN needs two -*- markers somewhere in the line; the contains test lets
		// most lines skip the regex.
		if (line != null && line.contains("-*-") && EMACS_LINE_PATTERN.matcher(line).matches()) {
			properties.put(HAS_EMACS_LINE, Boolean.TRUE);
		}
		// The coding is looked for even when HAS_EMACS_LINE was not set, but parseEmacsEncoding
		// only finds one between -*- markers.
		String charset = getCharset(line);
		if (charset != null) {
			properties.put(CHARSET, charset);
		}
		return properties;
	}
    
    private String getCharset(String line) {
    	String charset = parseEmacsEncoding(line);
		return charset;
	}
    
    /**
     * Returns the coding named in an Emacs {@code -*-} line, or null if none is found.
     */
    public static String parseEmacsEncoding(String line) {
        final String PAT = "-*-";
        final int PAT_LEN = PAT.length();
        // Only lines containing "coding:" are examined. The whole-line pattern is tried first, so
        // ";; -*- coding: utf-8 -*-" yields "utf-8" from group 1.
        if (line.contains("coding:")) {
            Matcher m = CODING_PATTERN2.matcher(line);
            if (m.matches()) {
                int g=1;
                return m.group(g);
            }
            // Fallback: the text between each -*- marker and the next is matched against
            // CODING_PATTERN. The search restarts at the closing marker's index, so that marker
            // also serves as the next opening one. The loop ends when indexOf returns -1 or no
            // closing marker follows.
            int right=0;
            int left;
            while ((left=line.indexOf(PAT,right)) >= right) {
                right = left + PAT_LEN;
                right = line.indexOf(PAT,right);
                if (right >= left) {
                    String s = line.substring(left+PAT_LEN,right);
                    m = CODING_PATTERN.matcher(s);
                    if (m.matches()) {
                        int g=2;
                        assert Utils.unexpected();
                        return m.group(g);
                    }
                } else {
                    // no closing marker
                    break;
                }
            }
        }
        return null;
    }

    private int internalDescribe(IContentDescription description, Map<String, Object> properties, final boolean isBinary) {
    	// True for stream input; for a Reader the flag was negated, so this is false.
    	boolean isRead = IS_BINARY == isBinary;
    	byte[] bom = (byte[]) properties.get(BOM);
    	String charsetName;
    	Object hasEmacsLineValue = properties.get(HAS_EMACS_LINE); 
    	boolean hasEmacsLine = hasEmacsLineValue instanceof Boolean && ((Boolean) hasEmacsLineValue).booleanValue();
    	Object charsetValue = properties.get(CHARSET);
    	charsetName=(charsetValue instanceof String ? (String) charsetValue : null);
    	String canonicalCharsetName = canonicalCharsetName(charsetName);
    	Object hasHashBang = properties.get(HAS_HASH_BANG);
    	// A "#!" first line is rejected before any property is set on the description.
    	if (hasHashBang instanceof Boolean && ((Boolean) hasHashBang).booleanValue()) {
    		return INVALID; // we do not set content type (first line is #!)
    	}
    	assert Utils.happens(description != null);
    	assert Utils.expect(description == null || description.getCharset() == null);
    	assert Utils.expect(description == null || description.getProperty(IContentDescription.BYTE_ORDER_MARK) == null);
    	// BOM path, reached only from the stream describer: the BOM bytes and the charset they
    	// imply are copied to the description for whichever of the two was requested, and a
    	// charset name failing isCharsetNameValid makes the result INVALID.
    	if (bom != null) {
    		// A BOM is present
    		assert Utils.invariant(properties.get(CHARSET) instanceof String && Charset.isSupported((String) properties.get(CHARSET)));
    		assert Utils.invariant(isBinary == IS_BINARY);
    		if (description != null) {
                if (description.isRequested(IContentDescription.BYTE_ORDER_MARK)) {
        			description.setProperty(IContentDescription.BYTE_ORDER_MARK, bom);
        		}
        		if (description.isRequested(IContentDescription.CHARSET) && canonicalCharsetName != null) {
        			if (!isCharsetNameValid(canonicalCharsetName)) {
        			    assert Utils.invariant(false);
        				return INVALID;
        			}
        			description.setProperty(IContentDescription.CHARSET, canonicalCharsetName);
        		}
    		}
    		return VALID;
    	} else if (isRead) {
    	    // Stream without BOM: a coding from the Emacs line is set only if its name passes
    	    // isCharsetNameValid, and otherwise nothing is set. With no coding at all, ISO-8859-1
    	    // is set while fooPretendDefaultCharset is true. Either way the content counts as
    	    // VALID.
    	    if (canonicalCharsetName != null) {
        	    assert Utils.invariant(hasEmacsLine);
        	    assert Utils.expect(isCharsetNameValid(canonicalCharsetName));
                if (description != null && description.isRequested(IContentDescription.CHARSET)) {
                    if (isCharsetNameValid(canonicalCharsetName)) {
            	        description.setProperty(IContentDescription.CHARSET, canonicalCharsetName);
                    }
        	    }
    	    } else {
    	        if (fooPretendDefaultCharset && description != null && description.isRequested(IContentDescription.CHARSET)) {
    	            // no coding found: report the default charset
                    assert Utils.invariant(DEFAULT_CHARSET.equals(canonicalCharsetName(DEFAULT_CHARSET)));
        	        description.setProperty(IContentDescription.CHARSET, DEFAULT_CHARSET);
    	        }
    	    }
    	    return VALID;
    	} else {
    		// describing a Reader
    	    boolean fooHeedEmacsLineAlsoWhenWriting = true;
    	    if (fooHeedEmacsLineAlsoWhenWriting) {
                // The Reader path mirrors the stream path without a BOM: the same coding check and
                // the same ISO-8859-1 default, always returning VALID.
                if (canonicalCharsetName != null) {
                    assert Utils.invariant(hasEmacsLine);
                    assert Utils.expect(isCharsetNameValid(canonicalCharsetName));
                    if (description != null && description.isRequested(IContentDescription.CHARSET)) {
                        if (isCharsetNameValid(canonicalCharsetName)) {
                            description.setProperty(IContentDescription.CHARSET, canonicalCharsetName);
                        } else {
                            assert Utils.unexpected();
                        }
                    }
                } else {
                    if (fooPretendDefaultCharset && description != null && description.isRequested(IContentDescription.CHARSET)) {
                        // no coding found: report the default charset
                        assert Utils.invariant(DEFAULT_CHARSET.equals(canonicalCharsetName(DEFAULT_CHARSET)));
                        description.setProperty(IContentDescription.CHARSET, DEFAULT_CHARSET);
                    }
                }
                return VALID;
    	    } else {
    	        // we do not set charset on write where no bom
    	        return VALID;
    	    }
    	}
    }

    private String canonicalCharsetName(String charsetName) {
    	// Maps a supported alias to Java's canonical name, e.g. "utf8" becomes "UTF-8". Null and
    	// unsupported names come back unchanged, so the later isCharsetNameValid check still
    	// applies to them.
    	if (charsetName != null && Charset.isSupported(charsetName)) {
    		Charset charSet = Charset.forName(charsetName);
			return charSet.name();
    	}
    	return charsetName;
    }
    
    private String readFirstNonBlankLine(InputStream input, final int maxLookaheadBytes) throws IOException {
        int read, c = -1;
        // Skips leading CR and LF bytes. read counts every byte consumed, including the first
        // non-newline one, which stays in c; e.g. "\n\nabc\n" with a limit of 1024 stops with read
        // at 3 and c holding 'a'.
        for (read=0; read<maxLookaheadBytes; ) {
            c = input.read();
            if (c==-1 || ++read >= maxLookaheadBytes || !isNewline(c)) {
                break;
            }
        }
    	assert read <= maxLookaheadBytes;
        // The buffer gets only what remains of the byte budget, so skipped newlines plus stored
        // bytes never exceed the limit. Continuing the example, 1021 slots hold "abc" and the loop
        // stops at the next newline. Input with nothing but newlines, or none at all, yields an
        // empty string.
        byte[] line = new byte[maxLookaheadBytes - read];
        int i;
        for (i=0; i<line.length; ) {
        	if (c==-1 || isNewline(c)) {
        		break;
        	}
    		line[i++] = (byte)c;
    		c = input.read();
        }
        // ISO-8859-1 maps each byte to exactly one char, so the ASCII parts of a UTF-8 coding line
        // still read as plain text for the patterns.
        return new String(line, 0, i, StandardCharsets.ISO_8859_1);
    }

	private static boolean isNewline(int c) {
		return c == '\n' || c == '\r';
	}
	
	/**
	 * Reads proper surrogates, will discard final chars if they are left with
	 * representation of high surrogate. 
	 * 
	 * @return the string that can be represented with <code>maxLookaheadChars</code> chars.
	 */
    private String readFirstNonBlankLine(Reader reader, final int maxLookaheadChars) throws IOException {
        // Wrapped so that the single-char reads are buffered; the wrapper is never closed here,
        // which leaves the caller's Reader open.
        BufferedReader input = new BufferedReader(reader);
        int read, c = -1;
        for (read=0; read<maxLookaheadChars; ) {
            c = input.read();
            if (c==-1 || ++read >= maxLookaheadChars || !isNewline(c)) {
                break;
            }
        }
    	assert read <= maxLookaheadChars;
        char[] line = new char[maxLookaheadChars - read];
        int i;
        for (i=0; i<line.length; ) {
        	if (c==-1 || isNewline(c)) {
        		break;
        	}
    		line[i++] = (char)c;
    		c = input.read();
        }
        // If reading stopped with a char still pending and the last stored char is a high
        // surrogate, that char is dropped so the result never ends in half of a pair. At end of
        // input, when c is -1, it is kept.
        if (i > 0 && c>=0 && Character.isHighSurrogate(line[i - 1])) {
        	assert Utils.tellme();
			--i;
		}
        return new String(line, 0, i);
    }
    
	/**
	 * Accepts an ASCII letter followed by letters, digits, '-', '_' or '.'. For example, "UTF-8"
	 * and "ISO-8859-1" pass, while "8bit", "utf 8" and the empty string are rejected.
	 */
	private boolean isCharsetNameValid(String charset) {
		if (charset.isEmpty()) {
			return false;
		}
		char c=charset.charAt(0);
		if (!(('a'<=c && c<='z') || ('A'<=c && c<='Z'))) {
			return false;
		}
		for (int i=1; i<charset.length(); i++) {
			c=charset.charAt(i);
	        if (!(('a'<=c && c<='z') || ('A'<=c && c<='Z') || ('0'<=c && c<='9') || c=='-' || c=='_' || c=='.')) {
	        	return false;
            }
		}
		return true;
	}

	@Override
	public QualifiedName[] getSupportedOptions() {
		return SUPPORTED_OPTIONS;
	}

	/**
     * Tries to detect a BOM at the start of the stream.
     * Returns {@link IContentDescription#BOM_UTF_8},
     * {@link IContentDescription#BOM_UTF_16BE}, {@link IContentDescription#BOM_UTF_16LE},
     * or {@link #BOM_HASH_BANG} for a leading "#!"; null otherwise.
     * The stream is not reset here.
     */
    private static byte[] getByteOrderMark(InputStream input) throws IOException {
        // Reads one to three bytes, depending on the first. A partial match returns null with
        // those bytes consumed, and fillContentProperties relies on its reset to undo them. A
        // first value of -1 at end of stream matches no branch.
        int first = input.read();
        if (first == 0xef) {
        	// UTF-8
            int second = input.read();
            int third  = input.read();
            if (second==0xbb && third==0xbf) {
                return IContentDescription.BOM_UTF_8;
            }
        } else if (first == 0xfe) {
        	// UTF-16 BIG ENDIAN
            if (input.read() == 0xff) {
                return IContentDescription.BOM_UTF_16BE;
            }
        } else if (first == 0xff) {
        	// UTF-16 LITTLE ENDIAN
            if (input.read() == 0xfe) {
                return IContentDescription.BOM_UTF_16LE;
            }
        } else if (first == 0x23) {
        	// #!
        	int second = input.read();
            if (second == 0x21) {
                return BOM_HASH_BANG;
            }
        }
        return null;
    }    
}
