/*
 * Declares one operation that turns a char array into lock pattern cells.
 */
package net.melvirix.android.explorrando.lock.util;

import android.content.Context;

import java.util.List;

import net.melvirix.android.explorrando.lock.LockPatternView;

public interface IEncrypter {
	public List<LockPatternView.Cell> decrypt(Context context, char [] in);
}
