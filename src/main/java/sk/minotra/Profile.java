/*
 * Holds the player's money and the state of the shop. buy spends money, marks an entry owned and,
 * for entries with a slot, puts the item in equipped after releasing the slot's previous item.
 * consume clears ownership again. Reward methods add money and count level earnings, optionally
 * showing the in-game reward box on GameScreen.
 */
package sk.minotra;

// the player's coins, shop and equipped items
public final class Profile {

	/**
	 * Indexed by ItemDef.slot. Shop items use slots 1, 2, 4 and 5, and upgrades use 0 and 3.
	 */
	public ItemDef[] equipped = new ItemDef[6];
	// weapons, then items
	public ShopEntry[] shop = new ShopEntry[] { new ShopEntry(1, -1, 101, 300), new ShopEntry(2, -1, 102, 450),
			new ShopEntry(3, -1, 103, 600), new ShopEntry(4, -1, 104, 800), new ShopEntry(5, -1, 105, 1000),
			new ShopEntry(6, -1, 106, 1300), new ShopEntry(7, -1, 107, 1600), new ShopEntry(8, -1, 108, 2000),
			new ShopEntry(ItemTypes.AMMO, 1, 117, 100), new ShopEntry(ItemTypes.LEVEL4_REWARD, 2, 116, 250),
			new ShopEntry(ItemTypes.MEDIKIT, 4, 115, 150), new ShopEntry(ItemTypes.REVIVE, 5, 114, 400) };
	public ShopEntry[] upgrades = new ShopEntry[] { new ShopEntry(ItemTypes.COMPANION_WEAPON0, 0, 109, 300),
			new ShopEntry(ItemTypes.COMPANION_WEAPON3, 0, 110, 600), new ShopEntry(ItemTypes.COMPANION_WEAPON5, 0, 111, 900),
			new ShopEntry(ItemTypes.WAGON_WEAPON2, 3, 112, 500), new ShopEntry(ItemTypes.WAGON_WEAPON5, 3, 113, 800) };
	public int money = 0;
	public int levelEarnings = 0;

	// a level starts: its earnings count from 0
	public final void setLevel(int level) {
		// Only the earnings are reset; the level number is not stored.
		levelEarnings = 0;
	}

	/**
	 * Makes the entry holding this exact ItemDef buyable again; an item in neither list is
	 * ignored.
	 */
	public final void consume(ItemDef item) {
		ShopEntry entry = entryOf(item);
		if (entry != null) {
			entry.owned = false;
		}
	}

	/**
	 * Looks in the shop first, then in the upgrades, comparing by reference.
	 */
	private ShopEntry entryOf(ItemDef item) {
		int i = shopIndex(item);
		if (i >= 0) {
			return shop[i];
		}
		i = upgradeIndex(item);
		return i >= 0 ? upgrades[i] : null;
	}

	public final ItemDef findItem(int kind) {
		return find(shop, kind);
	}

	public final ItemDef findUpgrade(int kind) {
		return find(upgrades, kind);
	}

	/**
	 * Returns the first entry of that kind, or null when there is none.
	 */
	private static ItemDef find(ShopEntry[] entries, int kind) {
		for (int i = 0; i < entries.length; i++) {
			if (entries[i].item.kind == kind) {
				return entries[i].item;
			}
		}
		return null;
	}

	public final int shopIndex(ItemDef item) {
		return indexOf(shop, item);
	}

	public final int upgradeIndex(ItemDef item) {
		return indexOf(upgrades, item);
	}

	private static int indexOf(ShopEntry[] entries, ItemDef item) {
		for (int i = 0; i < entries.length; i++) {
			// Compares references, so only the ItemDef objects held by these entries match.
			if (entries[i].item == item) {
				return i;
			}
		}
		return -1;
	}

	// buys an entry that is not owned yet: a weapon stays owned, an item or upgrade goes into its slot
	public final boolean buy(ShopEntry entry) {
		// An owned or unaffordable entry leaves money and ownership unchanged. For example, 500
		// money buys the 150 medikit and leaves 350.
		if (entry.owned || money < entry.item.price) {
			return false;
		}
		money -= entry.item.price;
		entry.owned = true;
		if (entry.item.slot >= 0) {
			// The item previously in the slot is consumed, so its entry can be bought again.
			if (equipped[entry.item.slot] != null) {
				consume(equipped[entry.item.slot]);
			}
			equipped[entry.item.slot] = entry.item;
		}
		return true;
	}

	// the best weapon owned, the one the hero starts a level with
	public final int bestWeapon() {
		// Weapons are the slot -1 entries, and their kinds 1..8 rank them, so the highest owned
		// kind wins; with none owned the result is 0.
		int best = 0;
		for (int i = 0; i < shop.length; i++) {
			if (shop[i].owned && shop[i].item.slot < 0 && shop[i].item.kind > best) {
				best = shop[i].item.kind;
			}
		}
		return best;
	}

	public final void addMoney(int amount) {
		// Counts toward the level's earnings without showing the box.
		addReward(amount, false, true);
	}

	// showBox: the in-game reward box shows it; earned: it counts in the level's earnings
	public final void addReward(int amount, boolean showBox, boolean earned) {
		money += amount;
		if (earned) {
			levelEarnings += amount;
		}
		if (showBox) {
			GameScreen screen = GameScreen.getInstance();
			// The box text is the currency gain label followed by the amount; a new GameTimer with
			// id 6 on the screen replaces any previous reward timer.
			screen.rewardText = (new String(CurrencyLabels.gain) + amount).toCharArray();
			screen.layoutRewardBox();
			screen.rewardTimer = new GameTimer(2000, screen, 6);
			screen.rewardTimer.start();
		}
	}

	public final void payPenalty(int amount) {
		// No floor is applied, so money can go below zero.
		money -= amount;
	}
}
