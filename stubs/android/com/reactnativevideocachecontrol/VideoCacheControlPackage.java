// Stand-in for a third-party React Native package: its real Android code builds only against the
// real React Native, so here it adds no modules.
package com.reactnativevideocachecontrol;

import com.facebook.react.ReactPackage;

public class VideoCacheControlPackage implements ReactPackage {
}
