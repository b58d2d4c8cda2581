/*
 * Loads little-endian binary animation files from resources, keeping their image regions, cell
 * sets and frame sequences, then plays and draws them on MIDP Graphics with optional flips. Images
 * are first registered by path through registerImage, which keys each one by a hash of its file
 * name. load maps each image hash in a file to a registered slot and marks that slot needed, and
 * reloadImages then creates only the needed images. Every loaded animation joins a shared list
 * that updateAll advances one tick per call, while draw renders an instance's current frame.
 */
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class FrameAnimation {

	// animation file data
	public short regions[][];

	/**
	 * Cell sets, each a list of cells holding an image slot, a region index, flip bits 0..3, and x
	 * and y offsets inside the set.
	 */
	public short cells[][][];

	/**
	 * Width and height of each cell set, used to mirror cell offsets when a flip applies.
	 */
	public short sizes[][];

	/**
	 * Indexed by sequence then frame; each entry holds x and y relative to the bound's top-left,
	 * duration in ticks, flip bits and the cell set to draw.
	 */
	public short frames[][][];

	public int indices[];

	/**
	 * One flip value per sequence, combined by XOR with each frame's own flip.
	 */
	public short transforms[];

	// loaded animation attributes
	public int width;

	public int height;

	public int sequence;

	/**
	 * Counts nextFrame calls spent on the current frame; frameIndex is the position inside
	 * frames[sequence].
	 */
	public int tick;

	public int frameIndex;

	// animation state attributes

	public static int loopMode = 2;

	public static int stopMode = 3;

	/**
	 * Remaining passes over the sequence; zero makes nextFrame return without change.
	 */
	public int repeatCount = 1;

	public int playMode = 2;

	public boolean finished = false;

	public boolean active = true;

	/**
	 * Parallel vectors: one index in imagePaths, imageHashes and images refers to one registered
	 * image.
	 */
	private static Vector imagePaths = new Vector();

	private static Vector imageHashes = new Vector();

	public static Vector images = new Vector();

	/**
	 * Set by load for each slot a file refers to; reloadImages creates only those images.
	 */
	private static boolean imageNeeded[];

	private static int imageCount = 0;

	public static Vector animations = new Vector();

	/**
	 * The hash covers only the name without folder and extension, so "/img/hero.png" is keyed by
	 * "hero"; the image slot stays null until reloadImages.
	 */
	public static void registerImage(String path) {
		imagePaths.addElement(path);
		String name = path.substring(path.lastIndexOf('/') + 1, path
				.lastIndexOf('.'));
		Integer hashCode = new Integer(hashName(name));
		imageHashes.addElement(hashCode);
		images.addElement(null);
		imageCount++;
		// The new array starts all false, which clears earlier flags, so every image must be
		// registered before the first load.
		imageNeeded = new boolean[imageCount];
	}

	public static FrameAnimation load(String path) {
		InputStream in = null;
		try {

			in = "a".getClass().getResourceAsStream(path);

			byte head[] = new byte[512];
			in.read(head, 0, 9);
			// boundLeft and boundTop are later subtracted from frame positions, making those
			// relative to the bound's corner.
			short boundLeft = readShort(in);
			short boundTop = readShort(in);
			short boundWidth = readShort(in);
			short boundHeight = readShort(in);

			short entryCount = readShort(in);
			byte imageMap[][] = new byte[entryCount][];
			// Each entry pairs a one-byte key used by cells with a name hash; an unregistered hash
			// gives index -1, the array access throws and load returns null.
			for (int e = 0; e < entryCount; e++) {
				imageMap[e] = new byte[2];
				in.read(imageMap[e], 0, 1);
				Integer hashCode = new Integer(readInt(in));
				int id = imageHashes.indexOf(hashCode);
				imageNeeded[id] = true;
				// Kept as a byte, so the constructor masks it with 0xff.
				imageMap[e][1] = (byte) id;
			}

			// The constructor keeps reading the same stream, so the header must be fully consumed
			// first.
			FrameAnimation fa = new FrameAnimation(imageMap, in, boundLeft, boundTop,
					boundWidth, boundHeight);
			in.close();
			animations.addElement(fa);
			return fa;
		} catch (Exception e) {
			System.out.println("555555555~~~~bad");
			System.out.println(e);
			if (in != null) {
				try {
					in.close();
				} catch (Exception ex) {
				}
			}
		}
		return null;

	}

	public FrameAnimation() {

	}

	/**
	 * The new instance shares the loaded arrays by reference; its playback fields start from
	 * defaults, and only finished and active are taken over. With add set, it also joins the list
	 * that updateAll advances.
	 */
	public final FrameAnimation copy(boolean add) {
		FrameAnimation fa = new FrameAnimation();
		fa.regions = regions;
		fa.cells = cells;
		fa.sizes = sizes;
		fa.frames = frames;
		fa.indices = indices;
		fa.transforms = transforms;

		fa.width = width;
		fa.height = height;

		if (add) {
			animations.addElement(fa);
		}

		fa.finished = finished;
		fa.active = active;

		return fa;
	}

	/**
	 * Reads regions, then cell sets, then frame sequences, in the order the file stores them.
	 */
	private FrameAnimation(byte imageMap[][], InputStream in, int x, int y,
			int boundWidth, int boundHeight) {
		width = boundWidth;
		height = boundHeight;
		byte word[] = new byte[16];

		// read frame regions
		short regionCount = readShort(in);
		regions = new short[regionCount][];
		for (int r = 0; r < regionCount; r++) {
			regions[r] = new short[4];
			regions[r][0] = readShort(in);
			regions[r][1] = readShort(in);
			regions[r][2] = readShort(in);
			regions[r][3] = readShort(in);
		}

		// read cell keys
		short cellSetCount = readShort(in);
		cells = new short[cellSetCount][][];
		sizes = new short[cellSetCount][];
		for (int s = 0; s < cellSetCount; s++) {

			short cellCount = readShort(in);

			sizes[s] = new short[2];
			sizes[s][0] = readShort(in);
			sizes[s][1] = readShort(in);

			cells[s] = new short[cellCount][];
			for (int c = 0; c < cellCount; c++) {
				cells[s][c] = new short[5];

				try {
					// Only the second of these two bytes is matched against the image keys; with
					// no match, slot 0 is used.
					in.read(word, 0, 2);
				} catch (Exception ex) {
				}
				byte imageId = 0;
				for (int i = 0; i < imageMap.length; i++) {
					if (imageMap[i][0] == word[1]) {
						imageId = imageMap[i][1];
						break;
					}
				}
				cells[s][c][0] = (short) (imageId & 0xff);

				cells[s][c][1] = readShort(in);

				// Masking keeps flip bits in 0..3, the four Sprite constants handled in drawFrame.
				cells[s][c][2] = (short) (readShort(in) & 0x3);

				cells[s][c][3] = readShort(in);

				cells[s][c][4] = readShort(in);

			}
			active=true;
		}

		// read frames
		short frameCount = readShort(in);
		frames = new short[frameCount][][];
		indices = new int[frameCount];
		transforms = new short[frameCount];
		for (int f = 0; f < frameCount; f++) {
			indices[f] = f;
			short cellCount = readShort(in);

			transforms[f] = (short) (readShort(in) & 0x3);

			frames[f] = new short[cellCount][];
			for (int c = 0; c < cellCount; c++) {
				frames[f][c] = new short[5];
				// Example: a stored x of 30 with boundLeft 10 becomes 20.
				frames[f][c][0] = (short) (readShort(in) - x);

				frames[f][c][1] = (short) (readShort(in) - y);
				frames[f][c][2] = readShort(in);

				frames[f][c][3] = (short) (readShort(in) & 0x3);

				frames[f][c][4] = readShort(in);
			}
		}
	}

	/**
	 * (x, y) places the bound's top-left corner; reloadImages must have created the referenced
	 * images first, because a null image cannot be drawn.
	 */
	public final void draw(int x, int y, Graphics g) {
		if (!finished) {
			drawFrame(x, y, frames[sequence][frameIndex][4], g,
					transforms[sequence]);
		}
	}

	/**
	 * Bit 0 of a flip value mirrors horizontally and bit 1 vertically. The sequence flip places
	 * the frame inside the bound; XOR with the frame flip mirrors cell offsets inside the set; XOR
	 * with each cell's flip picks how its region is drawn.
	 */
	private void drawFrame(int dx, int dy, int cellSet, Graphics g,
			int transform) {
		int baseX = dx;
		int baseY = dy;

		// transform the base point of animation
		// translate it to the top-left of transformed drawing region

		switch (transform) {

		case Sprite.TRANS_NONE:
			baseX = dx + frames[sequence][frameIndex][0];
			baseY = dy + frames[sequence][frameIndex][1];
			break;

		// Example: width 40, frame x 5 and cell set width 10 give baseX = dx + 25, so the set's
		// right edge sits 5 pixels from the bound's right edge.
		case Sprite.TRANS_MIRROR_ROT180:
			baseX = dx + width - frames[sequence][frameIndex][0]
					- sizes[frames[sequence][frameIndex][4]][0];
			baseY = dy + frames[sequence][frameIndex][1];
			break;

		case Sprite.TRANS_MIRROR:
			baseX = dx + frames[sequence][frameIndex][0];
			baseY = dy + height - frames[sequence][frameIndex][1]
					- sizes[frames[sequence][frameIndex][4]][1];
			break;

		case Sprite.TRANS_ROT180:
			baseX = dx + width - frames[sequence][frameIndex][0]
					- sizes[frames[sequence][frameIndex][4]][0];
			baseY = dy + height - frames[sequence][frameIndex][1]
					- sizes[frames[sequence][frameIndex][4]][1];
			break;

		}

		// Example: sequence flip 1 and frame flip 1 cancel to 0, leaving cell offsets unflipped.
		int mirror = transform ^ frames[sequence][frameIndex][3];

		// correct the base point of each cell
		int offsetX, offsetY;
		for (int c = 0; c < cells[cellSet].length; c++) {
			offsetX = 0;
			offsetY = 0;
			switch (mirror) {

			case Sprite.TRANS_NONE:
				offsetX = baseX + cells[cellSet][c][3];
				offsetY = baseY + cells[cellSet][c][4];
				break;

			case Sprite.TRANS_MIRROR_ROT180:
				offsetX = baseX + sizes[cellSet][0]
						- cells[cellSet][c][3]
						- regions[cells[cellSet][c][1]][2];
				offsetY = baseY + cells[cellSet][c][4];
				break;

			case Sprite.TRANS_MIRROR:
				offsetX = baseX + cells[cellSet][c][3];
				offsetY = baseY + sizes[cellSet][1]
						- cells[cellSet][c][4]
						- regions[cells[cellSet][c][1]][3];
				break;

			case Sprite.TRANS_ROT180:
				offsetX = baseX + sizes[cellSet][0]
						- cells[cellSet][c][3]
						- regions[cells[cellSet][c][1]][2];
				offsetY = baseY + sizes[cellSet][1]
						- cells[cellSet][c][4]
						- regions[cells[cellSet][c][1]][3];
				break;

			}

			// draw the cell
			Image image = (Image) images
					.elementAt(cells[cellSet][c][0]);

			// Value 1 is drawn with Sprite.TRANS_MIRROR and value 2 with TRANS_MIRROR_ROT180,
			// matching horizontal and vertical flips in this format.
			switch (mirror ^ cells[cellSet][c][2]) {

			// The clip limits drawing to the cell rectangle, so drawing the whole image shifted by
			// the region's origin shows only that region.
			case Sprite.TRANS_NONE:
				g.setClip(offsetX, offsetY,
						regions[cells[cellSet][c][1]][2],
						regions[cells[cellSet][c][1]][3]);
				g.drawImage(
						image,
						offsetX
								- regions[cells[cellSet][c][1]][0],
						offsetY
								- regions[cells[cellSet][c][1]][1],
						Graphics.TOP | Graphics.LEFT);
				break;

			case Sprite.TRANS_MIRROR_ROT180:
				g.setClip(offsetX, offsetY,
						regions[cells[cellSet][c][1]][2],
						regions[cells[cellSet][c][1]][3]);
				g.drawRegion(
						image,
						regions[cells[cellSet][c][1]][0],
						regions[cells[cellSet][c][1]][1],
						regions[cells[cellSet][c][1]][2],
						regions[cells[cellSet][c][1]][3],
						Sprite.TRANS_MIRROR, offsetX, offsetY,
						Graphics.TOP | Graphics.LEFT);
				break;

			case Sprite.TRANS_MIRROR:
				g.setClip(offsetX, offsetY,
						regions[cells[cellSet][c][1]][2],
						regions[cells[cellSet][c][1]][3]);
				g.drawRegion(
						image,
						regions[cells[cellSet][c][1]][0],
						regions[cells[cellSet][c][1]][1],
						regions[cells[cellSet][c][1]][2],
						regions[cells[cellSet][c][1]][3],
						Sprite.TRANS_MIRROR_ROT180, offsetX, offsetY,
						Graphics.TOP | Graphics.LEFT);
				break;

			case Sprite.TRANS_ROT180:
				g.setClip(offsetX, offsetY,
						regions[cells[cellSet][c][1]][2],
						regions[cells[cellSet][c][1]][3]);
				g.drawRegion(
						image,
						regions[cells[cellSet][c][1]][0],
						regions[cells[cellSet][c][1]][1],
						regions[cells[cellSet][c][1]][2],
						regions[cells[cellSet][c][1]][3],
						Sprite.TRANS_ROT180, offsetX, offsetY,
						Graphics.TOP | Graphics.LEFT);
				break;
			}

		}

	}

	/**
	 * Resets every time, even when the same sequence is already playing.
	 */
	public final void start(int sequenceIndex, int mode, int repeats) {
		finished = false;
		repeatCount = repeats;
		playMode = mode;
		sequence = sequenceIndex;
		frameIndex = 0;
		tick = 0;
	}

	/**
	 * Restarts only for a different sequence or once the current one has used up its repeats, so
	 * calling it every tick does not reset a running animation.
	 */
	public final void play(int sequenceIndex, int mode, int repeats) {
		if (sequenceIndex == sequence) {
			if (repeatCount == 0) {
				finished = false;
				repeatCount = repeats;
				playMode = mode;
				sequence = sequenceIndex;
				frameIndex = 0;
				tick = 0;
			}
		} else {
			finished = false;
			repeatCount = repeats;
			playMode = mode;
			sequence = sequenceIndex;
			frameIndex = 0;
			tick = 0;
		}
	}

	/**
	 * Each frame lasts its duration in calls: with duration 3, tick goes 0, 1, 2 and the third
	 * call advances; durations 0 and 1 both advance on every call.
	 */
	public final void nextFrame() {
		if (repeatCount == 0) {
			return;
		}

		if (frames[sequence][frameIndex][2] > tick + 1) {
			tick++;
		} else {
			tick = 0;
			if (frames[sequence].length - 1 > frameIndex) {
				frameIndex++;
			} else {
				// A count that starts negative never reaches zero and keeps looping. At zero, loop
				// mode wraps to frame 0 and then stays there; stop mode sets finished; any other
				// mode holds the last frame.
				repeatCount--;
				if ((playMode == loopMode) || (repeatCount != 0)) {
					frameIndex = 0;
				} else if (playMode == stopMode) {
					finished = true;
				}
			}
		}
	}

	public static void updateAll() {
		// The size is read once, so animations added during this pass are first advanced on the
		// next call.
		int count = animations.size();
		for (int a = 0; a < count; a++) {
			FrameAnimation fa = (FrameAnimation) animations.elementAt(a);
			if (fa.active) {
				fa.nextFrame();
			}
		}
	}

	/**
	 * A failed creation prints a message and leaves that slot unchanged.
	 */
	public static void reloadImages() {
		for (int i = 0; i < imageCount; i++) {
			if (imageNeeded[i]) {
				try {
					Image image = Image.createImage((String) imagePaths
							.elementAt(i));

					images.setElementAt(image, i);
					System.gc();
				} catch (Exception ex) {
					System.out.println("mei tu pian a !!!");
				}
			}
		}
	}

	/**
	 * Multiplies by 33 and adds each character, wrapping on overflow: "ab" gives 97, then 97*33+98
	 * = 3299.
	 */
	private static int hashName(String name) {
		int hashCode = 0;
		for (int i = 0; i < name.length(); i++) {
			hashCode = (hashCode << 5) + hashCode + name.charAt(i);
		}
		return hashCode;
	}

	/**
	 * Little-endian: bytes 0x34, 0x12 give 0x1234; errors are swallowed, and unread bytes stay 0.
	 */
	private static short readShort(InputStream in) {
		byte s[] = new byte[2];
		try {
			in.read(s, 0, 2);
		} catch (Exception ex) {
		}
		return (short) ((s[1] << 8 & 0xFF00) + (s[0] & 0xFF));
	}

	/**
	 * Little-endian: bytes 0x01, 0x00, 0x00, 0x00 give 1.
	 */
	private static int readInt(InputStream in) {
		byte n[] = new byte[4];
		try {
			in.read(n, 0, 4);
		} catch (Exception ex) {
		}
		return ((n[3] << 24) & 0xFF000000) + ((n[2] << 16) & 0xFF0000)
				+ ((n[1] << 8) & 0xFF00) + (n[0] & 0xFF);
	}
}
