package sk.minotra;

public final class ItemDef {

	public int kind;
	// the equipped slot it goes into, -1 for a weapon
	public int slot;
	public int imageId;
	public int price;

	public ItemDef(int kind, int slot, int imageId, int price) {
		this.kind = kind;
		this.slot = slot;
		this.imageId = imageId;
		this.price = price;
	}
}
