/*
 * Checks game rules without a full play-through: GameTimer firing, pausing and second counts,
 * EventQueue replacement and recurrence, the level tables, the level outcome, text lookup and
 * TextBox wrapping. The timer tests call update by hand after sleeping, so a timer can only fire
 * when update runs after its duration has passed. The event tests run in the main menu with the
 * queue cleared before and after, recording handled event types in got. The level tests save and
 * restore Levels.current, and outcome puts back the GameScreen fields its changes touch.
 */
package sk.minotra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import org.junit.Test;

import sk.minotra.text.GameFont;
import sk.minotra.text.TextBox;
import sk.minotra.text.Texts;

public class RulesTest {

	/**
	 * Ids and event types in the order they arrived; JUnit builds a new instance per test, so each
	 * test starts with it empty.
	 */
	private final Vector<Integer> got = new Vector<Integer>();

	@Test
	public void timerFiresOnceWhenDurationPassesAndNeverForMinusOne() throws Exception {
		// The third argument is the id handed to the callback. The update right after start sees
		// less than 30 ms, so nothing fires; after 50 ms id 9 fires once and not again on the next
		// update. The timer with duration -1 never fires.
		GameTimer t = new GameTimer(30, id -> got.add(id), 9);
		GameTimer never = new GameTimer(-1, id -> got.add(-1), 1);
		t.start();
		never.start();
		t.update();
		assertEquals(0, got.size());
		Thread.sleep(50);
		t.update();
		never.update();
		Thread.sleep(50);
		t.update();
		never.update();
		assertEquals("[9]", got.toString());
	}

	@Test
	public void pausedTimerStopsCountingAndResumeGoesOn() throws Exception {
		// Paused after 20 ms, the timer gains nothing during the 80 ms sleep, so elapsed stays
		// under 60; after resume another 60 ms passes the duration and id 2 fires.
		GameTimer t = new GameTimer(60, id -> got.add(id), 2);
		t.start();
		Thread.sleep(20);
		t.pause();
		Thread.sleep(80);
		t.update();
		assertTrue(got.isEmpty() && t.elapsed < 60);
		t.resume();
		Thread.sleep(60);
		t.update();
		assertEquals("[2]", got.toString());
	}

	@Test
	public void secondsCountDownOrUp() throws Exception {
		// With true as the fourth argument, getSeconds counts down and rounds up: 2 at start and
		// after 30 ms, and 1 at elapsed 1001 (999 ms left). Counting up rounds down: 0 after 30 ms
		// and 1 at 1500.
		GameTimer down = new GameTimer(2000, null, 0, true);
		GameTimer up = new GameTimer(2000, null, 0);
		down.start();
		up.start();
		assertEquals(2, down.getSeconds());
		Thread.sleep(30);
		down.update();
		up.update();
		assertEquals(2, down.getSeconds());
		assertEquals(0, up.getSeconds());
		down.elapsed = 1001;
		assertEquals(1, down.getSeconds());
		up.elapsed = 1500;
		assertEquals(1, up.getSeconds());
	}

	/**
	 * Opens the main menu, then runs events with a listener that records each event's type;
	 * clearing the queue on both sides keeps earlier events and listeners away from got.
	 */
	private void inMenu(Runnable events) throws Exception {
		Game.start();
		Game.locked(() -> Game.canvas.showScreen(3, null));
		Game.waitFor("the main menu", () -> Game.current() instanceof MainMenu);
		Game.locked(() -> {
			EventQueue.clear();
			EventQueue.register(e -> got.add(e.type));
			try {
				events.run();
			} finally {
				EventQueue.clear();
			}
		});
	}

	/**
	 * Sleeps for ms, then runs one EventQueue update so that due events are handed on.
	 */
	private static void tick(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
		EventQueue.update();
	}

	@Test
	public void eventWithQueuedIdReplacesIt() throws Exception {
		inMenu(() -> {
			// Both posts share the first argument 7; only the later one is handed on, so got holds
			// type 2 once.
			EventQueue.post(new GameEvent(7, 1, 20));
			EventQueue.post(new GameEvent(7, 2, 20));
			tick(40);
		});
		assertEquals("[2]", got.toString());
	}

	@Test
	public void dueEventIsHandedOnAndRecurs() throws Exception {
		inMenu(() -> {
			// The updates at 0 ms hand nothing on, and each update after 50 ms hands type 4 on
			// once, so the event stays queued and recurs.
			EventQueue.post(new GameEvent(3, 4, 30));
			tick(0);
			tick(50);
			tick(0);
			tick(50);
		});
		assertEquals("[4, 4]", got.toString());
	}

	/**
	 * Runs check under the lock and restores Levels.current even when an assertion fails.
	 */
	private static void atLevels(Runnable check) throws Exception {
		Game.start();
		Game.locked(() -> {
			int saved = Levels.current;
			try {
				check.run();
			} finally {
				Levels.current = saved;
			}
		});
	}

	@Test
	public void levelTableAnswersForEveryReachableLevel() throws Exception {
		atLevels(() -> {
			// Visits levels 0 to 40: the step is 1 below 40, and at 40 it jumps by 961 to 1001,
			// which ends the loop.
			for (int l = 0; l < 1001; l += l < 40 ? 1 : 961) {
				Levels.current = l;
				int mode = Levels.getMode();
				// From level 30 on, the mode alternates by parity, for example 30 gives 4 and 31
				// gives 5; below 30 it lies in 0 to 5. The kill target may be non-positive only
				// when type 0's count is -1.
				assertTrue(l >= 30 ? mode == 4 + l % 2 : mode >= 0 && mode <= 5);
				for (int type = 1; type < 5; type++) {
					assertTrue(Levels.getEnemyCount(l, type) >= 0);
				}
				if (Levels.getEnemyCount(l, 0) != -1) {
					assertTrue(Levels.getKillTarget(l) > 0);
				}
				assertTrue(Levels.getLength() >= 0);
			}
		});
	}

	@Test
	public void pickupsHaveTwoWeaponTypesFromLevelTwoOn() throws Exception {
		atLevels(() -> {
			for (int l = 1; l < 1001; l += l < 40 ? 1 : 961) {
				Levels.current = l;
				Set<Integer> types = new HashSet<Integer>();
				// Three hundred draws per level must each lie in 0 to 8 and together give at least
				// two distinct types.
				for (int i = 0; i < 300; i++) {
					int type = Levels.randomItemType();
					assertTrue(type >= 0 && type < 9);
					types.add(type);
				}
				assertTrue("level " + l, types.size() >= 2);
			}
		});
	}

	/**
	 * Finds the outcome for a changed state. It starts from hero health 50, target health 100 and
	 * no kills, applies change, reads Levels.getOutcome, then writes back the saved values of
	 * every field the changes below touch.
	 */
	private static int outcome(GameScreen s, int[] kills, Runnable change) {
		int[] r = new int[1];
		Game.locked(() -> {
			int hp = s.hero.health, th = s.targetHealth, obj = s.objective, tx = s.targetX, tr = s.targetRadius,
					ti = s.targetImage;
			int[] k = kills.clone();
			s.hero.health = 50;
			s.targetHealth = 100;
			java.util.Arrays.fill(kills, 0);
			change.run();
			r[0] = Levels.getOutcome();
			s.hero.health = hp;
			s.targetHealth = th;
			s.objective = obj;
			s.targetX = tx;
			s.targetRadius = tr;
			s.targetImage = ti;
			// Copies back 9 counters, so kills must have at least 9 entries.
			System.arraycopy(k, 0, kills, 0, 9);
		});
		return r[0];
	}

	@Test
	public void outcomeFollowsHealthKillsAndObjective() throws Exception {
		GameScreen s = Game.play(0);
		int[] k = (int[]) Game.get(s, "killsByWeapon");
		// Unchanged play gives 2; a hero or target at 0 health gives 1; reaching level 0's kill
		// target with weapon 0 gives 0.
		assertEquals(2, outcome(s, k, () -> {}));
		assertEquals(1, outcome(s, k, () -> s.hero.health = 0));
		assertEquals(1, outcome(s, k, () -> s.targetHealth = 0));
		assertEquals(0, outcome(s, k, () -> k[0] = Levels.getKillTarget(0)));
		// Objective 0 with target image 199 gives outcome 0 when the hero stands inside
		// targetRadius: 5 px away within a radius of 10 gives 0, and moving the target 500 px
		// further gives 2.
		Runnable find = () -> {
			s.objective = 0;
			s.targetImage = 199;
			s.targetRadius = 10;
			s.targetX = s.hero.x + 5;
		};
		assertEquals(0, outcome(s, k, find));
		assertEquals(2, outcome(s, k, () -> {
			find.run();
			s.targetX += 500;
		}));
		assertEquals(0, outcome(s, k, () -> {
			// Under objective 2, a target health of 0 gives 0 instead of the 1 it gave under the
			// level's own objective.
			s.objective = 2;
			s.targetHealth = 0;
		}));
	}

	@Test
	public void textsBreakLinesAndAnswerByIdAndNullWhenAbsent() throws Exception {
		Game.start();
		Texts t = Resources.texts[0];
		// The stored text must contain a real newline with no backslash before it.
		assertTrue(t.get("BRIEF_START_1_1").matches("(?s)[^\\\\]*\n.*"));
		// Ids 5 and 6 give the same strings as keys YES and NO, and an unknown key gives null.
		assertEquals(t.get("YES"), t.getById(5));
		assertEquals(t.get("NO"), t.getById(6));
		assertNull(t.get("NO_SUCH_TEXT"));
	}

	@Test
	public void textBoxWrapsWordsAndBreaksAtNewline() throws Exception {
		GameFont f = Game.start().font;
		TextBox box = new TextBox(f);
		int h = f.getHeight();
		// At width 1000 three words fit on one line, and a newline forces two lines; at the width
		// of "word word" the third word wraps, leaving "word word" as the first line.
		box.setText("word word word", 1000);
		assertEquals(h, box.getHeight());
		box.setText("word\nword", 1000);
		assertEquals(2 * h, box.getHeight());
		box.setText("word word word", f.stringWidth("word word".toCharArray()));
		assertEquals(2 * h, box.getHeight());
		assertEquals("word word", new String((char[]) ((Vector<?>) Game.get(box, "lines")).elementAt(0)));
	}
}
