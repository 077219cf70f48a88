package se.melnenex.sicstus.ui.profile.sorter;

import java.text.Collator;

import org.eclipse.jface.viewers.ViewerComparator;

import se.melnenex.sicstus.scanner.IName;
import se.melnenex.sicstus.scanner.IQualifiedFunctorReference;
import se.melnenex.sicstus.scanner.Name;

/**
 * Base for table sorters keyed by a column index and a direction. Subclasses map each column to a
 * comparison and choose per-column default directions.
 */
public abstract class ColumnSorter extends ViewerComparator {

	private int column;
	private boolean descending;

	/**
	 * The no-arg constructor seeds column and direction from the subclass defaults, so those
	 * abstract methods run before subclass fields are assigned and must not depend on them.
	 */
	public ColumnSorter() {
		setColumn(getColumnDefault());
		setDescending(getDescendingDefault());
	}

	/**
	 * This constructor sets no column or direction, leaving column 0 ascending.
	 */
	public ColumnSorter(Collator collator) {
		super(collator);
	}

	public abstract int getColumnDefault();

	/**
	 * Get the default descending value for <code>column</code>.
	 */
	public abstract boolean getDescendingDefault(int column);

	public void setDescending(boolean descending) {
		this.descending = descending;
	}

	public boolean isDescending() {
		return descending;
	}

	public void setColumn(int column) {
		this.column = column;
	}

	public int getColumn() {
		return column;
	}

	protected int compare(long l1, long l2) {
		return l1 < l2 ? -1 : l1 > l2 ? 1 : 0;
	}

	protected int compare(int i1, int i2) {
		return i1 < i2 ? -1 : i1 > i2 ? 1 : 0;
	}

	protected int compare(IName n1, IName n2) {
		return Name.compareNames(n1, n2);
	}

	/**
	 * Orders by module, then name, then arity, so foo/1 sorts before foo/2 within one module.
	 */
	protected int compare(IQualifiedFunctorReference predRef1, IQualifiedFunctorReference predRef2) {
		IName module1 = predRef1.getModule();
		IName name1 = predRef1.getName();
		int arity1 = predRef1.getArity();

		IName module2 = predRef2.getModule();
		IName name2 = predRef2.getName();
		int arity2 = predRef2.getArity();

		int tmp = compare(module1, module2);
		if (tmp == 0) {
			/* module1 == module2 */
			tmp = compare(name1, name2);
			if (tmp == 0) {
				tmp = compare(arity1, arity2);
			}
		}
		return tmp;
	}

	/**
	 * Default direction for the column currently selected.
	 */
	public boolean getDescendingDefault() {
		return getDescendingDefault(getColumn());
	}

	/**
	 * Compare <code>x</code> with <code>y</code>. Return -1 if x is less than y,
	 * 0 if x is equal to y and 1 if x is greater than y.
	 * 
	 * @param x
	 *            double, float or integer
	 * @param y
	 *            double, float or integer
	 * 
	 * @return -1 if x is less than y 0 if x is equal to y 1 if x is greater
	 *         than y.
	 */
	protected int compare(double x, double y) {
		// Any comparison with NaN is false, so NaN compares equal to every value.
		return x < y ? -1 : x > y ? 1 : 0;
	}
}
