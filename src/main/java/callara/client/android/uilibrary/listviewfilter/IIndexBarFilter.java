/*
 * Callback through which an index bar reports the section a touch picked.
 */
package callara.client.android.uilibrary.listviewfilter;

public interface IIndexBarFilter {

	/**
	 * 右侧索引的Filter接口
	 */
	void filterList(float sideIndexY, int sectionPosition, String previewText);
}
