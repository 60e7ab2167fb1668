package com.milaren.motion.datatypes;

/*
 * Interface for an object owning a zone.
 */
public interface ZoneOwner {
    // Constants expressing collision test status
    public final static int CHECK_COLLISION = 1;

    /**
     * The three status values are distinct (1, 2, 3), so any added status needs a value of its
     * own.
     */
    public final static int CHECK_UNCOLLIDE = 2;

    public final static int CHECK_NONE = 3;

    /*
    * This method is executed whenever parts of the owners collide.
    *
    * It should be implemented in such a way so that the owner can react appropriately to the given collision.
    *
    * @param zownB	Other ZoneOwner
    * @param cfile	Collision file of the current part.
    * @param localPart	Current part identity
    * @param status	Collision status value
    */
    boolean onZoneCollision(ZoneOwner zownB, String cfile, String localPart, int status);

    /**
     * Called when parts of the owners touch.
     *
     * @param zownB	Other ZoneOwner
     * @param cfile	Collision file of the current part.
     * @param localPart	Current part identity
     * @param status	Collision status value
     */
    boolean onZoneTouch(ZoneOwner zownB, String cfile, String localPart, int status);

    /**
     * Should be implemented in such a way so that 'this' will react appropriately when a collision ends.
     *
     * @param zownB
     * @param cfile
     * @param localPart
     * @param status
     */
    void onZoneUncollision(ZoneOwner zownB, String cfile, String localPart, int status);

    /**
     * Checks whether a collision should be processed.
     * @param zownB
     * @param cfile
     * @param localPart
     * @param status
     * @return
     * 		The check status for the collision.
     **/
    int preCollisionCheck(ZoneOwner zownB, String cfile, String localPart, int status);
}
