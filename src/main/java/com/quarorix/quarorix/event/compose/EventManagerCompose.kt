package com.quarorix.quarorix.event.compose

import android.app.Application
import androidx.navigation.NavController
import androidx.navigation.NavHostController
import com.quarorix.quarorix.event.EventManager

class EventManagerCompose(application: Application): EventManager(application) {

  var navController: NavHostController? = null
    set(value) {
      // The listener is read when each event arrives, so setting listenerEventManager later reaches
      // this controller's destination events.
      field = value
      val listenerScreenCompose = NavController.OnDestinationChangedListener { controller, destination, arguments ->
        destination.route?.let {
          listenerEventManager?.onScreenChanged(it)
        }
      }
      // A listener is added on every assignment and none is removed, so a reassigned controller
      // keeps reporting.
      navController?.addOnDestinationChangedListener(listenerScreenCompose)
    }
}
