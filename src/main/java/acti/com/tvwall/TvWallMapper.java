package acti.com.tvwall;

import android.graphics.RectF;

import java.util.ArrayList;

/**
 * One screen of a TV wall as TvWallView draws it: its place on the wall (left, top, right, bottom
 * as fractions of the wall), its name and number, and the windows its layout prototype divides it
 * into. The prototype is read as "CxR" (C columns by R rows, e.g. "2x2"), as a window count (e.g.
 * "4", laid out in a near-square grid filled row by row), or as a list of window rectangles in
 * fractions of the screen, "l,t,r,b;l,t,r,b;...". Anything else is one window.
 */
public class TvWallMapper {
	public float left, top, right, bottom;
	public String screenName;
	public int screenNumber;

	private String screenId;
	private final String layoutproto;
	private final RectF[] cells;

	public TvWallMapper(String layoutproto) {
		this.layoutproto = layoutproto;
		this.cells = parseCells(layoutproto);
	}

	public void setScreenId(String screenId) {
		this.screenId = screenId;
	}

	public String getScreenId() {
		return screenId;
	}

	public String getLayoutproto() {
		return layoutproto;
	}

	/**
	 * The place of the screen on the wall as "left,top,right,bottom".
	 */
	public String getRectString() {
		return format(left) + "," + format(top) + "," + format(right) + "," + format(bottom);
	}

	/**
	 * The windows of the screen, in fractions of the screen.
	 */
	public RectF[] getCells() {
		return cells;
	}

	private static String format(float value) {
		if (value == (long) value) {
			return String.valueOf((long) value);
		}
		return String.valueOf(value);
	}

	private static RectF[] parseCells(String proto) {
		if (proto != null) {
			String text = proto.trim();
			try {
				if (text.matches("\\d+\\s*[xX*]\\s*\\d+")) {
					String[] parts = text.split("\\s*[xX*]\\s*");
					return grid(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), -1);
				}
				if (text.matches("\\d+")) {
					int count = Integer.parseInt(text);
					if (count > 0) {
						int columns = (int) Math.ceil(Math.sqrt(count));
						int rows = (count + columns - 1) / columns;
						return grid(columns, rows, count);
					}
				}
				if (text.contains(",")) {
					ArrayList<RectF> list = new ArrayList<RectF>();
					for (String part : text.split(";")) {
						if (part.trim().length() == 0) {
							continue;
						}
						String[] values = part.split(",");
						list.add(new RectF(Float.parseFloat(values[0].trim()), Float.parseFloat(values[1].trim()),
								Float.parseFloat(values[2].trim()), Float.parseFloat(values[3].trim())));
					}
					if (list.size() > 0) {
						return list.toArray(new RectF[list.size()]);
					}
				}
			} catch (RuntimeException e) {
				// Falls back to a single window below.
			}
		}
		return new RectF[]{new RectF(0, 0, 1, 1)};
	}

	private static RectF[] grid(int columns, int rows, int count) {
		if (columns <= 0 || rows <= 0) {
			return new RectF[]{new RectF(0, 0, 1, 1)};
		}
		int total = count > 0 ? count : columns * rows;
		RectF[] result = new RectF[total];
		for (int i = 0; i < total; i++) {
			int row = i / columns;
			int column = i % columns;
			result[i] = new RectF((float) column / columns, (float) row / rows,
					(float) (column + 1) / columns, (float) (row + 1) / rows);
		}
		return result;
	}
}
