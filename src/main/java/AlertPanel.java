/*
 * Keeps each game's scores in its own record store and reports them in modal Alerts. show opens
 * the store, creating it if needed, and reads every score best first through readScores, whose
 * enumeration sorts with this class's compare. It counts the stored scores that are strictly
 * higher to get the place, then appends the new score. showRanking reads the same store without
 * writing. Both end in open, which puts the Alert over the display with the canvas as the screen
 * to return to.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * The ranking of a game, kept on the phone in a record store named after the game number, one
 * 4-byte score per record. Each call shows an Alert with no timeout; when the player closes it,
 * the canvas is current again.
 */
public final class AlertPanel implements RecordComparator
{
	private final Display display;
	private final GameCanvas canvas;

	public AlertPanel (final Display display, final GameCanvas canvas) {
		this.display = display;
		this.canvas = canvas;
	}

	/**
	 * Adds the score to the game's ranking and shows it with its place, 1 for the best.
	 */
	public void show (final int game, final int score) {
		// Stays 1 if the store fails, so an error still reports first place. Ties do not count:
		// with 500 and 500 stored, a new 500 is place 1 and a new 400 is place 3.
		int place = 1;
		try {
			final RecordStore store = RecordStore.openRecordStore(String.valueOf(game), true);
			final int[] scores = readScores(store);
			for (int i = 0; i < scores.length; ++i) {
				if (scores[i] > score) {
					++place;
				}
			}
			// Big-endian split that toScore reverses, for example 300 becomes 0, 0, 1, 44.
			final byte[] record = { (byte)(score >> 24), (byte)(score >> 16), (byte)(score >> 8), (byte)score };
			store.addRecord(record, 0, record.length);
			store.closeRecordStore();
		}
		catch (Exception ex) {
			System.out.println("rank error");
		}
		open("得分  " + score + "\n排名  第 " + place + " 名");
	}

	/**
	 * Shows the game's stored scores, best first.
	 */
	public void showRanking (final int game) {
		String text = "暂无成绩";
		try {
			final RecordStore store = RecordStore.openRecordStore(String.valueOf(game), true);
			final int[] scores = readScores(store);
			store.closeRecordStore();
			if (scores.length > 0) {
				text = "";
				for (int i = 0; i < scores.length; ++i) {
					text = text + (i + 1) + ".  " + scores[i] + "\n";
				}
			}
		}
		catch (Exception ex) {
			System.out.println("rank error");
		}
		open(text);
	}

	public int compare (final byte[] a, final byte[] b) {
		final int scoreA = toScore(a);
		final int scoreB = toScore(b);
		if (scoreA == scoreB) {
			return RecordComparator.EQUIVALENT;
		}
		// Higher scores precede, so the enumeration comes out best first and the list in
		// showRanking is numbered from the top.
		return scoreA > scoreB ? RecordComparator.PRECEDES : RecordComparator.FOLLOWS;
	}

	private int[] readScores (final RecordStore store) throws Exception {
		final RecordEnumeration records = store.enumerateRecords(null, this, false);
		final int[] scores = new int[records.numRecords()];
		for (int i = 0; i < scores.length; ++i) {
			scores[i] = toScore(records.nextRecord());
		}
		records.destroy();
		return scores;
	}

	private static int toScore (final byte[] record) {
		return ((record[0] & 0xFF) << 24) | ((record[1] & 0xFF) << 16) | ((record[2] & 0xFF) << 8) | (record[3] & 0xFF);
	}

	private void open (final String text) {
		final Alert alert = new Alert("排 行 榜", text, null, null);
		alert.setTimeout(Alert.FOREVER);
		alert.addCommand(new Command(canvas.okText, Command.OK, 1));
		display.setCurrent(alert, canvas);
	}
}
