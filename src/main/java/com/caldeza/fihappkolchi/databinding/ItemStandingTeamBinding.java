/*
 * Binds the item_standing_team layout, a LinearLayout root holding twelve children: eleven
 * TextViews and the TeamLogo ImageView. inflate builds the tree and delegates to bind, which
 * resolves every id in turn and only then constructs the holder, so a partly bound object never
 * exists. When a child is missing, bind throws a NullPointerException whose message carries that
 * id's resource name.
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

/**
 * Fields are public and final and set once by the private constructor, so callers reach the row's
 * views directly through the holder with no further lookups.
 */
public final class ItemStandingTeamBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView Draws;

  @NonNull
  public final TextView Form;

  @NonNull
  public final TextView GA;

  @NonNull
  public final TextView GD;

  @NonNull
  public final TextView GF;

  @NonNull
  public final TextView Losses;

  @NonNull
  public final TextView Played;

  @NonNull
  public final TextView Points;

  @NonNull
  public final TextView Position;

  /**
   * The only ImageView in the holder; every other child field is a TextView, and the typed lookup
   * in bind means the view with this id must be an ImageView.
   */
  @NonNull
  public final ImageView TeamLogo;

  @NonNull
  public final TextView TeamName;

  @NonNull
  public final TextView Wins;

  private ItemStandingTeamBinding(@NonNull LinearLayout rootView, @NonNull TextView Draws,
      @NonNull TextView Form, @NonNull TextView GA, @NonNull TextView GD, @NonNull TextView GF,
      @NonNull TextView Losses, @NonNull TextView Played, @NonNull TextView Points,
      @NonNull TextView Position, @NonNull ImageView TeamLogo, @NonNull TextView TeamName,
      @NonNull TextView Wins) {
    this.rootView = rootView;
    this.Draws = Draws;
    this.Form = Form;
    this.GA = GA;
    this.GD = GD;
    this.GF = GF;
    this.Losses = Losses;
    this.Played = Played;
    this.Points = Points;
    this.Position = Position;
    this.TeamLogo = TeamLogo;
    this.TeamName = TeamName;
    this.Wins = Wins;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemStandingTeamBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemStandingTeamBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Because attachToRoot is false, the inflater returns the inflated LinearLayout itself rather
    // than the parent, which is the view bind needs to cast.
    View root = inflater.inflate(R.layout.item_standing_team, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemStandingTeamBinding bind(@NonNull View rootView) {
    int id;
    // Each step overwrites id before its lookup, so on failure id holds the first missing view in
    // check order. For example, if Draws, Form and GA are found but GD is not, the block breaks
    // with id set to R.id.GD, and the later ids are never searched.
    missingId: {
      id = R.id.Draws;
      TextView Draws = ViewBindings.findChildViewById(rootView, id);
      if (Draws == null) {
        break missingId;
      }

      id = R.id.Form;
      TextView Form = ViewBindings.findChildViewById(rootView, id);
      if (Form == null) {
        break missingId;
      }

      id = R.id.GA;
      TextView GA = ViewBindings.findChildViewById(rootView, id);
      if (GA == null) {
        break missingId;
      }

      id = R.id.GD;
      TextView GD = ViewBindings.findChildViewById(rootView, id);
      if (GD == null) {
        break missingId;
      }

      id = R.id.GF;
      TextView GF = ViewBindings.findChildViewById(rootView, id);
      if (GF == null) {
        break missingId;
      }

      id = R.id.Losses;
      TextView Losses = ViewBindings.findChildViewById(rootView, id);
      if (Losses == null) {
        break missingId;
      }

      id = R.id.Played;
      TextView Played = ViewBindings.findChildViewById(rootView, id);
      if (Played == null) {
        break missingId;
      }

      id = R.id.Points;
      TextView Points = ViewBindings.findChildViewById(rootView, id);
      if (Points == null) {
        break missingId;
      }

      id = R.id.Position;
      TextView Position = ViewBindings.findChildViewById(rootView, id);
      if (Position == null) {
        break missingId;
      }

      id = R.id.TeamLogo;
      ImageView TeamLogo = ViewBindings.findChildViewById(rootView, id);
      if (TeamLogo == null) {
        break missingId;
      }

      id = R.id.TeamName;
      TextView TeamName = ViewBindings.findChildViewById(rootView, id);
      if (TeamName == null) {
        break missingId;
      }

      id = R.id.Wins;
      TextView Wins = ViewBindings.findChildViewById(rootView, id);
      if (Wins == null) {
        break missingId;
      }

      // Reached only after all twelve lookups succeed; the cast requires the given root to be a
      // LinearLayout, otherwise ClassCastException is thrown here.
      return new ItemStandingTeamBinding((LinearLayout) rootView, Draws, Form, GA, GD, GF, Losses,
          Played, Points, Position, TeamLogo, TeamName, Wins);
    }
    // Runs only when a view is missing, turning the stored int id into its resource name for the
    // exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
