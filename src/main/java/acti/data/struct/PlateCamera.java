/*
 * Plate camera item that sets its item type and builds a Filter from itself.
 */
package acti.data.struct;

public class PlateCamera extends Item {
    public PlateCamera() {
        this.itemType = ItemType.PlateCamera;
        this.filter = new Filter(this);
    }
}
