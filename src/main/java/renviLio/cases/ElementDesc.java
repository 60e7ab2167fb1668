/*
 * Describes one mandatory element of a case and the placements it may take. It holds a component
 * id, ranges for x, y, width and height (each an initial value plus an inclusive span),
 * variable/value pairs and an order. Instances come from builder() followed by chained setters.
 * position and size must be called before getInitPosition, getInitSize, compareTo or
 * getCombinations are used. getCombinations expands the four spans into every candidate position
 * and size, largest sizes first.
 */
package renviLio.cases;

import com.milaren.core.frame.rack.Position;
import com.milaren.core.frame.rack.Rectangle;

import java.util.ArrayList;
import java.util.List;

class ElementDesc implements Comparable<ElementDesc> {

	/**
	 * The single-value constructor collapses the span to that value. Nothing checks that init lies
	 * within start..end.
	 */
	static class RangeDesc {
		int init;
		int start;
		int end;
		RangeDesc(int value){
			this.init = value;
			this.start = value;
			this.end = value;
		}
		RangeDesc(int init, int start, int end) {
			this.init = init;
			this.start = start;
			this.end = end;
		}
		boolean isContained(int value){
			return value >= start && value <= end;
		}
		@Override
		public String toString() {
			return "{" + init + "}[" + start + "-" +end+"]";
		}
	}

	static class Combination {
		private Position position;
		private Rectangle size;

		Combination(Position position, Rectangle size) {
			this.position = position;
			this.size = size;
		}
		/**
		 * Copies through Position.of and Rectangle.of rather than sharing the source's position
		 * and size references.
		 */
		Combination(Combination c){
			this.position = Position.of(c.position);
			this.size = Rectangle.of(c.size);
		}
		Position getPosition() { return position; }
		Rectangle getSize() { return size; }
		int x() { return getPosition().x; }
		int y() { return getPosition().y; }
		int w() { return getSize().width(); }
		int h() { return getSize().height(); }
		@Override
		public String toString() {
			return "" + position + size;
		}
	}

	private String component;
	private RangeDesc x;
	private RangeDesc y;
	private Position initPosition;
	private RangeDesc width;
	private RangeDesc height;
	private Rectangle initSize;
	private List<String[]> varValues;
	private int order;

	private ElementDesc() { }

	ElementDesc component(String comp) {
		this.component = comp;
		return this;
	}

	public String getComponent(){
		return this.component;
	}

	ElementDesc position(RangeDesc x, RangeDesc y) {
		this.x = x;
		this.y = y;
		this.initPosition = Position.of(x.init, y.init);
		return this;
	}

	public RangeDesc getX() {
		return x;
	}

	public RangeDesc getY() {
		return y;
	}

	public Position getInitPosition() {
		return initPosition;
	}

	ElementDesc size(RangeDesc width, RangeDesc height) {
		this.width = width;
		this.height = height;
		this.initSize = Rectangle.of(width.init, height.init);
		return this;
	}

	public RangeDesc getWidth() {
		return width;
	}

	public RangeDesc getHeight() {
		return height;
	}

	public Rectangle getInitSize() {
		return initSize;
	}

	ElementDesc vars(List<String[]> varValues) {
		this.varValues = varValues;
		return this;
	}

	public List<String[]> getVarValues() {
		return varValues;
	}

	ElementDesc order(int order) {
		this.order = order;
		return this;
	}

	public int getOrder() {
		return order;
	}

	static ElementDesc builder(){
		return new ElementDesc();
	}

	/**
	 * Widths run from largest down, x ascending, heights largest down, y ascending. With width
	 * 2(1-2), x 0(0-1), height 1 and y 0, the result is (0,0)w2, (1,0)w2, (0,0)w1, (1,0)w1. The
	 * count is the product of the four span sizes, and a span with start greater than end gives an
	 * empty list.
	 */
	List<Combination>  getCombinations() {
		List<Combination> combs = new ArrayList<>();
		for (int w = getWidth().end; w >= getWidth().start; w--) {
			for (int x = getX().start; x <= getX().end; x++) {
				for (int h = getHeight().end; h >= getHeight().start; h--) {
					for (int y = getY().start; y <= getY().end; y++) {
						combs.add(new Combination(Position.of(x, y), Rectangle.of(w, h)));
					}
				}
			}
		}
		return combs;
	}

	/**
	 * Orders by initial x, then by order. A null argument compares as equal.
	 */
	@Override
	public int compareTo(ElementDesc o) {
		if(o == null){
			return 0;
		}
		int xCompare = Integer.compare(this.getX().init, o.getX().init);
		if(xCompare != 0){
			return xCompare;
		}
		return Integer.compare(this.order, o.order);
	}

	@Override
	public String toString() {
		return ElementDesc.class.getSimpleName()
				+ "["
				+ "comp="+getComponent()
				+", pos="+getInitPosition()
				+", size="+getInitSize()
				+"]";
	}

}
