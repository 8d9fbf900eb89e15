/*
 * Declares an activity that takes all its behavior from ActivityBase and adds nothing.
 */
package com.ralmedor.guwan.index;

import com.ralmedor.guwan.base.ActivityBase;

public class Cert extends ActivityBase
{

}
