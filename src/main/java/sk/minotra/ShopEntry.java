/*
 * Pairs an ItemDef built from the constructor's values with whether it is owned.
 */
package sk.minotra;

public final class ShopEntry {

	public ItemDef item;
	public boolean owned = false;

	public ShopEntry(int kind, int slot, int imageId, int price) {
		item = new ItemDef(kind, slot, imageId, price);
	}
}
