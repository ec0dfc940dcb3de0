/*
 * Binds the item_table_selection layout. inflate creates the view tree and passes its root to
 * bind, which fetches CompetitionName, CountryFlag and CountryName by id and wraps them with the
 * LinearLayout root, or throws naming the first one missing. The holder keeps no other state, so
 * getRoot and the public fields always return the views found at bind time.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.caldeza.fihappkolchi.R;

public final class ItemTableSelectionBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView CompetitionName;

  @NonNull
  public final ImageView CountryFlag;

  @NonNull
  public final TextView CountryName;

  private ItemTableSelectionBinding(@NonNull LinearLayout rootView,
      @NonNull TextView CompetitionName, @NonNull ImageView CountryFlag,
      @NonNull TextView CountryName) {
    this.rootView = rootView;
    this.CompetitionName = CompetitionName;
    this.CountryFlag = CountryFlag;
    this.CountryName = CountryName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemTableSelectionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemTableSelectionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is passed only so the root gets layout params that fit it; adding the view is left to
    // the addView call when attachToParent is true.
    View root = inflater.inflate(R.layout.item_table_selection, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemTableSelectionBinding bind(@NonNull View rootView) {
    int id;
    // id tracks the lookup in progress. If CompetitionName is found but CountryFlag is not, the
    // break leaves id as R.id.CountryFlag and CountryName is never searched.
    missingId: {
      id = R.id.CompetitionName;
      TextView CompetitionName = ViewBindings.findChildViewById(rootView, id);
      if (CompetitionName == null) {
        break missingId;
      }

      id = R.id.CountryFlag;
      ImageView CountryFlag = ViewBindings.findChildViewById(rootView, id);
      if (CountryFlag == null) {
        break missingId;
      }

      id = R.id.CountryName;
      TextView CountryName = ViewBindings.findChildViewById(rootView, id);
      if (CountryName == null) {
        break missingId;
      }

      return new ItemTableSelectionBinding((LinearLayout) rootView, CompetitionName, CountryFlag,
          CountryName);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
