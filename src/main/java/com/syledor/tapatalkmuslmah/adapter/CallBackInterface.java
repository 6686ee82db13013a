package com.syledor.tapatalkmuslmah.adapter;

import java.util.ArrayList;

public interface CallBackInterface {
	/**
	 * Response from server
	 * @param xml_rpc_data, an ArrayList contains an element of server response Object,
	 * such as HashMap.
	 */
	public void callBack(ArrayList xml_rpc_data);
	/**
	 * Checked before posting UI updates, so a cancelled request stops refreshing the screen.
	 */
	public boolean isOpCancel();
	public void setOpCancel(boolean isOpCanceled);
	public void updateSubclassDialog(int tag);
}
