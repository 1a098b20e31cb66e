/*
 * Project view-model base (not part of androidx.lifecycle): the ViewModel the app's view models
 * extend and its factories (U_2) create.
 */
package androidx.lifecycle;

public abstract class Q_2 extends ViewModel {
}
