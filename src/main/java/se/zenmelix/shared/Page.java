/*
 * Abstract Fragment holding a fixed tab index and title; Pages inserts each page at that index and
 * calls onLeave and onEnter when the selected tab changes.
 */
package se.zenmelix.shared;

import android.os.Message;
import android.support.v4.app.Fragment;

abstract public class Page extends Fragment {
	int _index;
	String _title;

	protected Page(int index, String title) {
		_index = index;
		_title = title;
	}

	abstract public void onMessageFromGateWay(Message msg);

	public int get_index() {
		return _index;
	}

	public String get_title() {
		return _title;
	}

	abstract public void onLeave();

	abstract public void onEnter();
}
