/*
 * Shadows the context implementation so that a sticky broadcast sent for a user is delivered as a
 * plain sticky broadcast on this context; the user argument is ignored.
 */
package com.lanbelia.player;

import android.content.Context;
import android.content.Intent;
import android.os.UserHandle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowContextImpl;

/** The system's delivery of sticky broadcasts to all users, which Robolectric's shadow lacks. */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class BroadcastHost extends ShadowContextImpl {
  /**
   * Robolectric injects the real Context here, so the call goes through its own sticky-broadcast
   * delivery.
   */
  @RealObject
  private Context context;

  @Implementation
  protected void sendStickyBroadcastAsUser(Intent intent, UserHandle user) {
    context.sendStickyBroadcast(intent);
  }
}
