/*
 * Fixed-capacity stack of ints that never grows and never throws on its own: a push when full is
 * dropped, and pop or peek when empty does nothing or returns 0.
 */
package game;

public class IntStack {
	public int[] items;
	public int size;
	public IntStack(int initialCapacity){
		items = new int[initialCapacity];
	}
	public IntStack(){
		items = new int[20];
	}
	public void clear() {
		size = 0;
	}
	public boolean contains(int value) {
		for(int i = 0;i < size;i++){
			if(items[i] == value){
				return true;
			}
		}
		return false;
	}
	/**
	 * Copies exactly 20 slots, so both arrays need a length of at least 20, or System.arraycopy
	 * throws.
	 */
	public void copyTo(IntStack stack) {
		System.arraycopy(items,0,stack.items,0,20);
		stack.size = this.size;
	}
	public boolean isEmpty() {
		return (size == 0);
	}
	public int peek() {
		// An empty stack returns 0, the same as a stored 0; callers check isEmpty when that
		// matters.
		if(size != 0)
			return items[size - 1];
		return 0;
	}
	public void pop() {
		if(size != 0)
		   size -= 1;
	}
	public void push(int item) {
		if(size < items.length){
			items[size] = item;
			size += 1;
		}
	}
}
