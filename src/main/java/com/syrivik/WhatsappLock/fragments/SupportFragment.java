/*
 * Empty fragment with no view or behaviour beyond the SherlockFragment base.
 */
package com.syrivik.WhatsappLock.fragments;

import com.actionbarsherlock.app.SherlockFragment;

public class SupportFragment extends SherlockFragment {

}
