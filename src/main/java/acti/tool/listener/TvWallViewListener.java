package acti.tool.listener;

import acti.com.tvwall.TvWallMapper;

public interface TvWallViewListener {
	void onClickCell(int index, TvWallMapper cellMapper);
}
