/*
 * Binds the table-selection layout to typed fields on a LinearLayout root. Close, Loading,
 * NoFixturesText, ScreenTitle, TablesList and bc are found by ID in that order, and main is the
 * root itself. The inflate overloads create the root and call bind. bind throws at the first
 * missing ID and otherwise builds an instance holding every view.
 */
package com.caldeza.fihappkolchi.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.caldeza.fihappkolchi.R;

public final class ActivityTableSelectionBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView Close;

  /**
   * Loading is typed as LinearLayout here, so the layout must declare a LinearLayout or a subclass
   * under this ID, or the cast in bind fails.
   */
  @NonNull
  public final LinearLayout Loading;

  @NonNull
  public final TextView NoFixturesText;

  @NonNull
  public final TextView ScreenTitle;

  @NonNull
  public final RecyclerView TablesList;

  @NonNull
  public final LinearLayout bc;

  @NonNull
  public final LinearLayout main;

  /**
   * The constructor is private; only bind calls it, after every lookup has succeeded. rootView and
   * main receive the same object.
   */
  private ActivityTableSelectionBinding(@NonNull LinearLayout rootView, @NonNull ImageView Close,
      @NonNull LinearLayout Loading, @NonNull TextView NoFixturesText,
      @NonNull TextView ScreenTitle, @NonNull RecyclerView TablesList, @NonNull LinearLayout bc,
      @NonNull LinearLayout main) {
    this.rootView = rootView;
    this.Close = Close;
    this.Loading = Loading;
    this.NoFixturesText = NoFixturesText;
    this.ScreenTitle = ScreenTitle;
    this.TablesList = TablesList;
    this.bc = bc;
    this.main = main;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityTableSelectionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityTableSelectionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is inflated detached so that the returned view is the layout's root; attaching
    // through addView requires a non-null parent.
    View root = inflater.inflate(R.layout.activity_table_selection, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityTableSelectionBinding bind(@NonNull View rootView) {
    int id;
    // A break carries the failing ID to the throw. For example, if TablesList is missing, id
    // equals R.id.TablesList and bc is never searched.
    missingId: {
      id = R.id.Close;
      ImageView Close = ViewBindings.findChildViewById(rootView, id);
      if (Close == null) {
        break missingId;
      }

      id = R.id.Loading;
      LinearLayout Loading = ViewBindings.findChildViewById(rootView, id);
      if (Loading == null) {
        break missingId;
      }

      id = R.id.NoFixturesText;
      TextView NoFixturesText = ViewBindings.findChildViewById(rootView, id);
      if (NoFixturesText == null) {
        break missingId;
      }

      id = R.id.ScreenTitle;
      TextView ScreenTitle = ViewBindings.findChildViewById(rootView, id);
      if (ScreenTitle == null) {
        break missingId;
      }

      id = R.id.TablesList;
      RecyclerView TablesList = ViewBindings.findChildViewById(rootView, id);
      if (TablesList == null) {
        break missingId;
      }

      id = R.id.bc;
      LinearLayout bc = ViewBindings.findChildViewById(rootView, id);
      if (bc == null) {
        break missingId;
      }

      // main is the root cast directly, because findChildViewById does not examine rootView
      // itself.
      LinearLayout main = (LinearLayout) rootView;

      return new ActivityTableSelectionBinding((LinearLayout) rootView, Close, Loading,
          NoFixturesText, ScreenTitle, TablesList, bc, main);
    }
    // The resource name of the missing ID goes into the message, so it shows the entry name rather
    // than a number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
