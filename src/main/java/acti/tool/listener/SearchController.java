package acti.tool.listener;

public interface SearchController {
	void onSearchCallback();
}
