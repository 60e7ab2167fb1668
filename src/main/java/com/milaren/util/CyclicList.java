/*
 * Keeps distinct non-null elements in insertion order, with a cursor that shift and shiftback move
 * with wraparound. The cursor is -1 only while the list is empty. add sets it to 0 on the first
 * element, and removal and clear keep it inside the list.
 */
package com.milaren.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CyclicList<T> implements Iterable<T>{
	private static final Logger logger = LoggerFactory.getLogger(CyclicList.class);
	private final List<T> list;
	private int currentIndex;
	
	public CyclicList(){
		list = new ArrayList<T>();
		currentIndex = -1;
	}
	
	
	
	public boolean add(T o){
		if (o==null)
			return false;
		if (list.contains(o))
			return false;
		list.add(o);
		// The first element added becomes current.
		if (currentIndex==-1)
			currentIndex=0;
		return true;
	}
	
	public void shift(){
		// With size 3, shift from index 2 goes to 0, and shiftback from 0 goes to 2.
		int size = size();
		if (size>0){
			currentIndex++;
			if (currentIndex>=size)
				currentIndex=0;
		}
	}
	
	public void shiftback(){
		int size = size();
		if (size>0){
			currentIndex--;
			if (currentIndex<0)
				currentIndex=size-1;
		}
	}
	
	public void setCurrent(int index){
		int size = list.size();
		if (size>0 && index>=0 && index<size)
			currentIndex=index;
	}
	
	

	
	public boolean setCurrent(T o){
		int index = list.indexOf(o);
		if (index>=0)
			currentIndex=index;
		return index>=0;
	}
	
	
	public int size(){
		return list.size();
	}
	
	public T getCurrent(){
		if (size()>0)
			return list.get(currentIndex);
		else
			return null;
	}
	
	public T get(int i) {
		setCurrent(i);
		return list.get(i);
	}
	
	
	private void removeCurrent(){
		if (list.size()>0){
			list.remove(currentIndex);
			// When the last position was removed, the cursor moves to the new last element, or to
			// -1 once the list is empty.
			if (currentIndex==list.size())
				currentIndex--;
		}
	}
	
	
	public boolean remove(T obj){
		if (!list.contains(obj))
			return false;
		// The current element is remembered and the cursor moved to obj for removal. Afterwards
		// the cursor is restored to the remembered element, whose index may have dropped by one.
		// Elements are compared by identity here.
		T curobj = getCurrent();
		boolean flag = true;
		if (curobj!=obj)
			flag = setCurrent(obj);
		removeCurrent();
		if (curobj!=obj)
			setCurrent(curobj);
		return flag;
	}
	
	public boolean contains(Object o){
		return list.contains(o);
	}
	
	public void clear(){
		list.clear();
		currentIndex=-1;
	}
	
	public boolean isEmpty(){
		return list.isEmpty();
	}

	public Iterator<T> iterator() {
		return list.iterator();
	}

	public String toString(){
		return "CyclicList:"+list;
	}

	
	/**
	 * Copies the inner collection. Any modifications to the returned List
	 * aren't going to mess up this container.
	 */
	public List<T> copyOfInner() {
		return new ArrayList<T>(list);
	}

}
