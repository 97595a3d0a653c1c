/*
 * Gives typed references to the views of one media card in the gallery list, under a
 * MaterialCardView root. There are three image views (thumbnail, video badge, map snapshot) and
 * five text views (address, coordinates, geo status, map placeholder, timestamp). inflate creates
 * the card layout and passes it to bind. bind resolves all eight views by ID before constructing
 * the object, and throws on the first one it cannot find.
 */
package com.renvavo.geocam.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renvavo.geocam.R;
import com.google.android.material.card.MaterialCardView;

public final class ItemMediaBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final TextView address;

  @NonNull
  public final TextView coords;

  @NonNull
  public final TextView geoStatus;

  @NonNull
  public final TextView mapPlaceholder;

  @NonNull
  public final ImageView mapSnapshot;

  @NonNull
  public final ImageView thumb;

  @NonNull
  public final TextView timestamp;

  @NonNull
  public final ImageView videoBadge;

  /**
   * Private, and reached only from bind after all eight lookups succeed, so no field is ever null.
   */
  private ItemMediaBinding(@NonNull MaterialCardView rootView, @NonNull TextView address,
      @NonNull TextView coords, @NonNull TextView geoStatus, @NonNull TextView mapPlaceholder,
      @NonNull ImageView mapSnapshot, @NonNull ImageView thumb, @NonNull TextView timestamp,
      @NonNull ImageView videoBadge) {
    this.rootView = rootView;
    this.address = address;
    this.coords = coords;
    this.geoStatus = geoStatus;
    this.mapPlaceholder = mapPlaceholder;
    this.mapSnapshot = mapSnapshot;
    this.thumb = thumb;
    this.timestamp = timestamp;
    this.videoBadge = videoBadge;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemMediaBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent, the card's own layout_* attributes are not resolved against any parent and
    // nothing is attached. When inflating for a list, the three-argument overload with the list as
    // parent and false keeps those attributes.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemMediaBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is always inflated detached and only added manually when attachToParent is true.
    // In that case parent must be non-null, or addView throws a NullPointerException.
    View root = inflater.inflate(R.layout.item_media, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemMediaBinding bind(@NonNull View rootView) {
    int id;
    // Each failed lookup leaves this labeled block with id still set to the ID that was not found.
    // Checks run in alphabetical order: address, coords, geoStatus, mapPlaceholder, mapSnapshot,
    // thumb, timestamp, videoBadge.
    missingId: {
      id = R.id.address;
      TextView address = ViewBindings.findChildViewById(rootView, id);
      if (address == null) {
        break missingId;
      }

      id = R.id.coords;
      TextView coords = ViewBindings.findChildViewById(rootView, id);
      if (coords == null) {
        break missingId;
      }

      id = R.id.geoStatus;
      TextView geoStatus = ViewBindings.findChildViewById(rootView, id);
      if (geoStatus == null) {
        break missingId;
      }

      id = R.id.mapPlaceholder;
      TextView mapPlaceholder = ViewBindings.findChildViewById(rootView, id);
      if (mapPlaceholder == null) {
        break missingId;
      }

      id = R.id.mapSnapshot;
      ImageView mapSnapshot = ViewBindings.findChildViewById(rootView, id);
      if (mapSnapshot == null) {
        break missingId;
      }

      id = R.id.thumb;
      ImageView thumb = ViewBindings.findChildViewById(rootView, id);
      if (thumb == null) {
        break missingId;
      }

      id = R.id.timestamp;
      TextView timestamp = ViewBindings.findChildViewById(rootView, id);
      if (timestamp == null) {
        break missingId;
      }

      id = R.id.videoBadge;
      ImageView videoBadge = ViewBindings.findChildViewById(rootView, id);
      if (videoBadge == null) {
        break missingId;
      }

      // The MaterialCardView cast comes last here. A wrongly typed root fails with a
      // ClassCastException only after all eight views were found.
      return new ItemMediaBinding((MaterialCardView) rootView, address, coords, geoStatus,
          mapPlaceholder, mapSnapshot, thumb, timestamp, videoBadge);
    }
    // The resource name is in package:type/entry form. A missing thumb view, for example, is
    // reported as "Missing required view with ID: com.renvavo.geocam:id/thumb".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
