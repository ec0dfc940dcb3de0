/*
 * Binds the standings layout to typed fields: Close, LeagueTitle and StandingsRecyclerView, plus
 * main, which is the LinearLayout root itself. The inflate overloads inflate the layout and pass
 * its root to bind. bind finds the three child views by ID, throwing on the first one missing, and
 * then builds the binding. Because main is taken straight from the root, main and getRoot always
 * return the same object.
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

public final class ActivityStandingsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView Close;

  @NonNull
  public final TextView LeagueTitle;

  @NonNull
  public final RecyclerView StandingsRecyclerView;

  /**
   * main holds the same object as rootView; it is never looked up by ID.
   */
  @NonNull
  public final LinearLayout main;

  private ActivityStandingsBinding(@NonNull LinearLayout rootView, @NonNull ImageView Close,
      @NonNull TextView LeagueTitle, @NonNull RecyclerView StandingsRecyclerView,
      @NonNull LinearLayout main) {
    this.rootView = rootView;
    this.Close = Close;
    this.LeagueTitle = LeagueTitle;
    this.StandingsRecyclerView = StandingsRecyclerView;
    this.main = main;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityStandingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityStandingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is inflated detached so that bind receives the layout's root; an attach is done
    // by addView, which needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_standings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityStandingsBinding bind(@NonNull View rootView) {
    int id;
    // id holds the last ID tried, so a break names the view that was missing. For example, a
    // missing LeagueTitle leaves id equal to R.id.LeagueTitle.
    missingId: {
      id = R.id.Close;
      ImageView Close = ViewBindings.findChildViewById(rootView, id);
      if (Close == null) {
        break missingId;
      }

      id = R.id.LeagueTitle;
      TextView LeagueTitle = ViewBindings.findChildViewById(rootView, id);
      if (LeagueTitle == null) {
        break missingId;
      }

      id = R.id.StandingsRecyclerView;
      RecyclerView StandingsRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (StandingsRecyclerView == null) {
        break missingId;
      }

      // The root is cast instead of searched because findChildViewById only looks among rootView's
      // children, so the root's own ID could never be found that way.
      LinearLayout main = (LinearLayout) rootView;

      return new ActivityStandingsBinding((LinearLayout) rootView, Close, LeagueTitle,
          StandingsRecyclerView, main);
    }
    // A missing view ends in a NullPointerException, and no instance is created.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
