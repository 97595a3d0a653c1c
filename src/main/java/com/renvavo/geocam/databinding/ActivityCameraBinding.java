/*
 * Gives typed, ready-made references to the views of the camera screen layout. A caller either
 * inflates the layout through one of the inflate overloads, which hand the new tree to bind, or
 * passes an already inflated tree straight to bind. bind looks up twenty child views by ID and
 * builds the instance only when every one is found. The first absent ID ends the search and is
 * reported in a NullPointerException. The layout's top FrameLayout is reachable both through
 * getRoot() and through the root field, and both hold the same object.
 */
package com.renvavo.geocam.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.view.PreviewView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renvavo.geocam.R;
import com.renvavo.geocam.stamp.StampView;
import com.google.android.material.button.MaterialButton;

public final class ActivityCameraBinding implements ViewBinding {
  /**
   * Returned by getRoot(); bind passes the same view for this and for the public root field.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearLayout bottomArea;

  @NonNull
  public final View flash;

  @NonNull
  public final ImageView flipButton;

  @NonNull
  public final View focusRing;

  @NonNull
  public final ImageView galleryButton;

  /**
   * Declared as the app's StampView, so the view at this ID must be of that class, or the
   * assignment in bind fails with a ClassCastException.
   */
  @NonNull
  public final StampView geoOverlay;

  @NonNull
  public final TextView modePhoto;

  @NonNull
  public final TextView modeVideo;

  @NonNull
  public final TextView pendingBadge;

  @NonNull
  public final MaterialButton permissionButton;

  @NonNull
  public final LinearLayout permissionPanel;

  @NonNull
  public final PreviewView previewView;

  @NonNull
  public final TextView recordingTimer;

  /**
   * Not looked up by ID: bind fills it by casting the root view itself, so it is identical to
   * rootView.
   */
  @NonNull
  public final FrameLayout root;

  @NonNull
  public final View shutterButton;

  @NonNull
  public final LinearLayout statusChip;

  @NonNull
  public final View statusDot;

  @NonNull
  public final TextView statusText;

  @NonNull
  public final LinearLayout topBar;

  @NonNull
  public final LinearLayout zoomBar;

  @NonNull
  public final TextView zoomReadout;

  /**
   * Private, so instances come only from bind, and only after every required view has been found.
   */
  private ActivityCameraBinding(@NonNull FrameLayout rootView, @NonNull LinearLayout bottomArea,
      @NonNull View flash, @NonNull ImageView flipButton, @NonNull View focusRing,
      @NonNull ImageView galleryButton, @NonNull StampView geoOverlay, @NonNull TextView modePhoto,
      @NonNull TextView modeVideo, @NonNull TextView pendingBadge,
      @NonNull MaterialButton permissionButton, @NonNull LinearLayout permissionPanel,
      @NonNull PreviewView previewView, @NonNull TextView recordingTimer,
      @NonNull FrameLayout root, @NonNull View shutterButton, @NonNull LinearLayout statusChip,
      @NonNull View statusDot, @NonNull TextView statusText, @NonNull LinearLayout topBar,
      @NonNull LinearLayout zoomBar, @NonNull TextView zoomReadout) {
    this.rootView = rootView;
    this.bottomArea = bottomArea;
    this.flash = flash;
    this.flipButton = flipButton;
    this.focusRing = focusRing;
    this.galleryButton = galleryButton;
    this.geoOverlay = geoOverlay;
    this.modePhoto = modePhoto;
    this.modeVideo = modeVideo;
    this.pendingBadge = pendingBadge;
    this.permissionButton = permissionButton;
    this.permissionPanel = permissionPanel;
    this.previewView = previewView;
    this.recordingTimer = recordingTimer;
    this.root = root;
    this.shutterButton = shutterButton;
    this.statusChip = statusChip;
    this.statusDot = statusDot;
    this.statusText = statusText;
    this.topBar = topBar;
    this.zoomBar = zoomBar;
    this.zoomReadout = zoomReadout;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityCameraBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent, the layout's top-level layout_* attributes have no parent to be resolved
    // against, and nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityCameraBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates detached and then adds the view by hand when asked to. Passing
    // attachToParent as true with a null parent throws a NullPointerException at addView.
    View root = inflater.inflate(R.layout.activity_camera, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityCameraBinding bind(@NonNull View rootView) {
    int id;
    // Each failed lookup breaks out of this labeled block with id still holding the ID just tried,
    // which lets the code after the block name the missing view.
    missingId: {
      id = R.id.bottomArea;
      // Lookups run in alphabetical ID order and stop at the first miss. If both statusDot and
      // zoomBar were absent, only statusDot would be reported.
      LinearLayout bottomArea = ViewBindings.findChildViewById(rootView, id);
      if (bottomArea == null) {
        break missingId;
      }

      id = R.id.flash;
      View flash = ViewBindings.findChildViewById(rootView, id);
      if (flash == null) {
        break missingId;
      }

      id = R.id.flipButton;
      ImageView flipButton = ViewBindings.findChildViewById(rootView, id);
      if (flipButton == null) {
        break missingId;
      }

      id = R.id.focusRing;
      View focusRing = ViewBindings.findChildViewById(rootView, id);
      if (focusRing == null) {
        break missingId;
      }

      id = R.id.galleryButton;
      ImageView galleryButton = ViewBindings.findChildViewById(rootView, id);
      if (galleryButton == null) {
        break missingId;
      }

      id = R.id.geoOverlay;
      StampView geoOverlay = ViewBindings.findChildViewById(rootView, id);
      if (geoOverlay == null) {
        break missingId;
      }

      id = R.id.modePhoto;
      TextView modePhoto = ViewBindings.findChildViewById(rootView, id);
      if (modePhoto == null) {
        break missingId;
      }

      id = R.id.modeVideo;
      TextView modeVideo = ViewBindings.findChildViewById(rootView, id);
      if (modeVideo == null) {
        break missingId;
      }

      id = R.id.pendingBadge;
      TextView pendingBadge = ViewBindings.findChildViewById(rootView, id);
      if (pendingBadge == null) {
        break missingId;
      }

      id = R.id.permissionButton;
      MaterialButton permissionButton = ViewBindings.findChildViewById(rootView, id);
      if (permissionButton == null) {
        break missingId;
      }

      id = R.id.permissionPanel;
      LinearLayout permissionPanel = ViewBindings.findChildViewById(rootView, id);
      if (permissionPanel == null) {
        break missingId;
      }

      id = R.id.previewView;
      PreviewView previewView = ViewBindings.findChildViewById(rootView, id);
      if (previewView == null) {
        break missingId;
      }

      id = R.id.recordingTimer;
      TextView recordingTimer = ViewBindings.findChildViewById(rootView, id);
      if (recordingTimer == null) {
        break missingId;
      }

      // The cast happens mid-sequence. A root that is not a FrameLayout throws a
      // ClassCastException here, before the seven remaining lookups run.
      FrameLayout root = (FrameLayout) rootView;

      id = R.id.shutterButton;
      View shutterButton = ViewBindings.findChildViewById(rootView, id);
      if (shutterButton == null) {
        break missingId;
      }

      id = R.id.statusChip;
      LinearLayout statusChip = ViewBindings.findChildViewById(rootView, id);
      if (statusChip == null) {
        break missingId;
      }

      id = R.id.statusDot;
      View statusDot = ViewBindings.findChildViewById(rootView, id);
      if (statusDot == null) {
        break missingId;
      }

      id = R.id.statusText;
      TextView statusText = ViewBindings.findChildViewById(rootView, id);
      if (statusText == null) {
        break missingId;
      }

      id = R.id.topBar;
      LinearLayout topBar = ViewBindings.findChildViewById(rootView, id);
      if (topBar == null) {
        break missingId;
      }

      id = R.id.zoomBar;
      LinearLayout zoomBar = ViewBindings.findChildViewById(rootView, id);
      if (zoomBar == null) {
        break missingId;
      }

      id = R.id.zoomReadout;
      TextView zoomReadout = ViewBindings.findChildViewById(rootView, id);
      if (zoomReadout == null) {
        break missingId;
      }

      return new ActivityCameraBinding((FrameLayout) rootView, bottomArea, flash, flipButton,
          focusRing, galleryButton, geoOverlay, modePhoto, modeVideo, pendingBadge, permissionButton,
          permissionPanel, previewView, recordingTimer, root, shutterButton, statusChip, statusDot,
          statusText, topBar, zoomBar, zoomReadout);
    }
    // getResourceName yields the package:type/entry form, so a missing flash view gives the
    // message "Missing required view with ID: com.renvavo.geocam:id/flash".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
