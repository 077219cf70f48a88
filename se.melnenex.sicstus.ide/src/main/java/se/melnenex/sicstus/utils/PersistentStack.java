/*
 * Immutable linked stack: push and pop return stack values and leave the receiver unchanged, so
 * earlier versions stay usable and share their tails. One shared empty instance ends every chain,
 * and each push wraps the element with a reference to the stack it was pushed onto.
 */
package se.melnenex.sicstus.utils;

import java.util.NoSuchElementException;

public abstract class PersistentStack<T> {

    /**
     * A raw shared instance is handed out for every element type; it holds no element, so the
     * unchecked conversion in create() never yields a wrongly typed value.
     */
    private static final PersistentEmptyStack EMPTY = new PersistentEmptyStack();

    private static final class PersistentEmptyStack<T> extends PersistentStack<T> {
        
        public T top() throws NoSuchElementException {
            // top and pop on an empty stack throw NoSuchElementException.
            throw new NoSuchElementException();
        }

        @Override
        public PersistentStack<T> pop() {
            throw new NoSuchElementException();
        }

        @Override
        public PersistentStack<T> push(T element) {
            return create(element);
        }

        @Override
        public boolean isEmpty() {
            return true;
        }
        
    }

    
    private static final class PersistentNonEmptyStack<T> extends PersistentStack<T> {
        
        private final T iElement;
        private final PersistentStack<T> iTail;
        
        PersistentNonEmptyStack(T element, PersistentStack<T> tail) {
            assert tail != null;
            this.iElement = element;
            this.iTail = tail;
        }
        
        public T top()  {
            return iElement;
        }
        
        public PersistentStack<T> pop() {
            // Returns the stored tail without copying, so pop takes constant time.
            return iTail;
        }
    
        public PersistentStack<T> push(T element) {
            // The new node points at this one: create("a").push("b") gives b over a, and popping
            // it returns the original a stack.
            return PersistentStack.create(element, this);
        }

        public boolean isEmpty() {
            return false;
        }
        
    }

    public static <T> PersistentStack<T> create() {
        PersistentStack<T> stack = EMPTY;
        return stack;
    }

    public static <T> PersistentStack<T> create(T element) {
        PersistentStack<T> stack = new PersistentNonEmptyStack<T>(element, PersistentStack.<T>create());
        return stack;
    }

    private static <T> PersistentStack<T> create(T element, PersistentStack<T> tail) {
        PersistentStack<T> stack = new PersistentNonEmptyStack<T>(element, tail);
        return stack;
    }

    public abstract T top();
    
    public abstract PersistentStack<T> pop();

    public abstract PersistentStack<T> push(T element);


    public abstract boolean isEmpty();

}
