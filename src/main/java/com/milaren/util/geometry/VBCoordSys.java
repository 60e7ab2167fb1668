package com.milaren.util.geometry;

public class VBCoordSys extends CoordSys {
	 
	 private String id = "Unnamed";
	 
	 /**
	  * Cached on first call. Later changes to this system are not carried into it.
	  */
	 private VBCoordSys dual = null;
	 
	
	 /**
	  * Default CoordinateSystem.
	  */
	 public static final VBCoordSys DEFAULT_COORDINATES;
	 
	 static {
		 DEFAULT_COORDINATES = new VBCoordSys();
		 DEFAULT_COORDINATES.setPosition(Vector3f.ZERO);
		 DEFAULT_COORDINATES.setRotation(Rotation.IDENTITY);
	 }
	 
	
	 
	 /**
	  * Get the dual Coordinate, created lazily on first access.
	  * @return the dual coordinate
	  */
	 public VBCoordSys getDualCoordinate() {
		 if(dual == null) {
			 dual = createDual();
		 }
		 return dual;
	 }
	 
	 //inverse of this, transformed by the transposed rotation of -PI around Y
	 private VBCoordSys createDual (){
		 
		 // Builds the transpose of rY(-π), then applies it after inverting this system.
		 Matrix3f M = new Matrix3f();
		 M.rY(-3.1415927F);
		 M.transposeThis();
		 
		 CoordSys T = new CoordSys();
		 T.setRotation( M);
		 
		 VBCoordSys dual = new VBCoordSys();
		 dual.inverse(this);
		 dual.xform(T);
		 return dual;
	 }
	 
	 
	 
	 
	 public void setID(String id) {
		 this.id = id;
	 }
	 
	 public String getID() {
		return id;
	 }
	 
	 /** 
	 * Return string representation
	 *
	 * @return String
	 */
	public String toString()	{
		 // Prefixes the inherited string with the id.
		 return id +" : "+super.toString();	 
	 }

}
