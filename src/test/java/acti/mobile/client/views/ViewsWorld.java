package acti.mobile.client.views;

/** Data lines the view tests add to the stand-in's world. */
final class ViewsWorld {

	private ViewsWorld() {
	}

	/** A car park and an I/O box of CMS1's first source, as the CMS lists them. */
	static final String CMS_EXTENDED_DEVICES = "ext 31 type=Park name=\"Car park\" source=1 sourcedevice=14 cameras=101\n"
			+ "item 1 type=Station name=\"Entry station\" station=1 cameras=101\n"
			+ "ext 32 type=NetworkDIO name=\"IO box\" source=1 sourcedevice=11 cameras=101\n"
			+ "item 1 type=DI name=\"Door contact\" port=1 cameras=101\n"
			+ "item 2 type=DO name=\"Siren\" port=1 cameras=101";
}
