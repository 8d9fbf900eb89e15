package com.ralmedor.guwan.base;

import android.support.v4.app.Fragment;

/**
 * Base of Home's tab fragments.
 */
public class FragmentBase extends Fragment {
}
