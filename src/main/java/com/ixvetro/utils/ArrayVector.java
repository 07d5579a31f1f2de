package com.ixvetro.utils;

/**
 * A simple growable array of objects, similar to java.util.Vector.
 */
public class ArrayVector {
    protected static final int INITIAL_SIZE=32;
    protected static final int GROWTH_FACTOR=2;

    /**
     * Only slots 0 to count-1 hold elements; elements.length is the capacity.
     */
    protected Object[] elements;
    protected int count;

    public ArrayVector() {
	this(INITIAL_SIZE);
    }
    
    public ArrayVector(int initialSize) {
	if (initialSize <= 0)
	    throw new IllegalArgumentException("Invalid value for initialSize: "+initialSize);
	count=0;
	elements=new Object[initialSize];
    }
    
    /**
     * An empty array still gets INITIAL_SIZE slots, so capacity is never zero. A non-empty array
     * is copied, so later changes to it do not reach this vector.
     */
    public ArrayVector(Object[] array) {
	if (array.length == 0)
	    elements=new Object[INITIAL_SIZE];
	else {
	    elements=new Object[array.length];
	    System.arraycopy(array, 0, elements, 0, array.length);
	}
	count=array.length;
    }
    
    /**
     * Appends the specified component to the end of this vector.
     * @param obj       the new component
     */
    public void addElement(Object obj) {
	// Capacity doubles when full, e.g. 32 slots become 64 on the 33rd add.
	if (count >= elements.length) {
	    Object[] newArr=new Object[elements.length != 0 ? 
				       elements.length*GROWTH_FACTOR :
				       INITIAL_SIZE];
	    System.arraycopy(elements, 0, newArr, 0, elements.length);
	    elements=newArr;
	}
	elements[count++]=obj;
    }
    
    public void addElementAt(Object obj, int index) {
	// Inserting at count is a plain append.
	if (index == count) {
	    addElement(obj);
	}
	else {
	    Object[] newArr;
	    newArr=null;
	    if (count >= elements.length) {
		newArr=new Object[elements.length != 0 ? 
				   elements.length*GROWTH_FACTOR :
				   INITIAL_SIZE];
		System.arraycopy(elements, 0, newArr, 0, index);
	    }
	    else
		newArr=elements;
	    // When full, only the prefix before index is copied into the new array above, and the tail
	    // is shifted into it here. Otherwise the tail moves one slot right in place, which
	    // arraycopy allows for overlapping ranges.
	    System.arraycopy(elements, index, newArr, index+1, count-index);
	    newArr[index]=obj;
	    elements=newArr;
	    count++;
	}
    }
    
    /**
     * Sets the component at the specified index of this vector to be the
     * specified object. The previous component at that position is discarded.
     */
    public void setElementAt(Object obj, int index) {
	if (index >= count)
	    throw new IndexOutOfBoundsException(String.valueOf(index));
	elements[index]=obj;
    }
    
    /**
     * Returns the component at the specified index. 
     */
    public Object elementAt(int index) {
	if (index >= count)
	    throw new IndexOutOfBoundsException(String.valueOf(index));
	return elements[index];
    }
    
    /** 
     * Gets the elements of the vector in a new array
     */
    public Object[] getElements() {
	Object[] result;
	result=new Object[count];
	System.arraycopy(elements, 0, result, 0, count);
	return result;
    }

    /**
     * Gets the elements of the vector, assuming an
     * array that is already large enough.
     */
    public void getElements(Object[] result) {
	System.arraycopy(elements, 0, result, 0, count);
    }

    /**
     * Returns the number of components in this vector.
     */
    public int size() {
	return count;
    }

    public void clear() {
	// Used slots are nulled so removed objects can be collected; capacity is kept.
	for (int i=0; i < count; i++)
	    elements[i]=null;
	count=0;
    }
}
