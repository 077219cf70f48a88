/*
 * Interfaces for a document model of library documentation, with Markup as the root. Styled blocks
 * carry a style string and content; Quotation and Preformatted supply that style through default
 * methods. Item lists hold rows addressed by column index, and definition lists hold DefinedRows.
 * Implementing classes provide the actual content.
 */
package se.melnenex.sicstus.texinfo;

import java.util.List;

public interface LibDoc {

    interface Markup { /*e.g. emphasis, subscript, quotation marks */ }

    interface Text extends Markup {

	/**
	 * Can be anything, representing itself.
	 */
	
	String getText();

    }

    interface Space extends Text {

	/**
	 * Always "\u0020";
	 */
	
    }

    /**
     * A Multitable gets its rows through getRows inherited from Items.
     */
    interface Multitable extends Items {
    }

    interface Paragraph extends Markup {
    }

    interface Title extends Markup {

        List<Markup> getContents();
	
    }
    interface Styled extends Markup {

        String getStyle();
        
        List<Markup> getContents();
	
    }

    interface Quotation extends Styled {

        List<Markup> getNote();
        List<Markup> getAuthor();

        /**
         * Implementations may override this default, "blockquote".
         */
        @Override
        default String getStyle() {
            return "blockquote";
        }

    }

    interface Preformatted extends Styled {

        @Override
        default String getStyle() {
            return "preformatted";
        }

    }

    interface Items extends Markup {
        
        List<Row> getRows();
        
    }

    interface IndicatedItems extends Items {
    
        String getBulletStyle();
        
    }

    interface Enumerate extends IndicatedItems {
    }

    interface Tab extends Markup {
    }

    interface Row {

        /**
         * Returns the markup of one column; columnCount gives the number of columns.
         */
        List<Markup> getColumn(int columnIx);
    
        int columnCount();
        
    }

    interface Itemize extends IndicatedItems {

    }

    interface DefinitionList extends Markup {

        String getIndicator();
        /**
         * The rows are narrowed to DefinedRow, so each one also exposes getDefined.
         */
        List<DefinedRow> getRows();
	
    }

    interface DefinedRow extends Row {
        
        List<List<Markup>> getDefined();
	
    }

}
