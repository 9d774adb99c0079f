/*
 * Empty marker interface for photo view types; it declares no methods.
 */
package net.melvirix.android.explorrando.ui.photoview;

public interface IPhotoView {
	
}
