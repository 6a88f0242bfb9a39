/*
 * Decides from the stored token whether the app opens on sign-in or home, then hosts every screen
 * in one NavHost and ties their callbacks to navigation. Sign-in, registration, sign-out and a
 * server-side 401 all meet here. Each one writes or clears PreferencesManager, sets or resets the
 * RetrofitClient token, and replaces the whole back stack through openClean. Until start is set
 * only a spinner is composed, so the logout effect and every navigation call run after the NavHost
 * has its graph.
 */
package com.belberio.app

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.belberio.app.data.api.RetrofitClient
import com.belberio.app.data.api.SessionManager
import com.belberio.app.data.repository.LoginResult
import com.belberio.app.ui.auth.LoginScreen
import com.belberio.app.ui.auth.RegisterScreen
import com.belberio.app.ui.home.HomeScreen
import com.belberio.app.ui.profile.ProfileScreen
import com.belberio.app.ui.servers.ServerDetailScreen
import com.belberio.app.util.PreferencesManager
import kotlinx.coroutines.launch

/**
 * Routes: "login", "register", "home", "server/{id}", "profile". The start destination is chosen
 * once from the stored token; until it is read only a progress indicator shows.
 */
@Composable
fun AppNavigation() {
    val context = LocalContext.current
    val prefs = remember { PreferencesManager(context.applicationContext) }
    val navController = rememberNavController()
    val scope = rememberCoroutineScope()
    // Null means the stored token has not been read yet; it is then set once, to home or login.
    var start by remember { mutableStateOf<String?>(null) }
    val logoutRequested by SessionManager.onLogoutRequest.collectAsStateWithLifecycle()

    LaunchedEffect(Unit) {
        val token = prefs.getToken()
        // The token reaches RetrofitClient before start is set, so the first screen's requests can
        // already use it; a blank token, as after sign-out, opens login.
        if (token.isNotBlank()) RetrofitClient.setToken(token)
        start = if (token.isNotBlank()) "home" else "login"
    }

    // A 401 answer (AuthInterceptor -> SessionManager) signs the user out.
    LaunchedEffect(logoutRequested, start) {
        // Waiting for start keeps navigation off until the NavHost exists. A request raised during
        // start-up is still handled, because start is a key and its change from null restarts the
        // effect.
        if (logoutRequested && start != null) {
            prefs.clear()
            navController.openClean("login")
            // Clearing the flag afterwards lets a later 401 change it again and restart this
            // effect; if it stayed set, the key would never change.
            SessionManager.consumeLogoutRequest()
        }
    }

    // Shared by login and register. The user data is saved and the token handed to RetrofitClient
    // before home is opened, so home composes with the new session in place.
    val onSignedIn: (LoginResult) -> Unit = { r ->
        scope.launch {
            prefs.saveUserData(r.token, r.userId, r.username, r.email, r.role)
            RetrofitClient.setToken(r.token)
            SessionManager.restoreSession()
            navController.openClean("home")
        }
    }

    val startDestination = start
    if (startDestination == null) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
        return
    }
    NavHost(navController, startDestination = startDestination) {
        composable("login") {
            LoginScreen(onSignedIn = onSignedIn, onCreateAccount = { navController.navigate("register") })
        }
        composable("register") {
            RegisterScreen(onSignedIn = onSignedIn)
        }
        composable("home") {
            HomeScreen(
                onServerClick = { id -> navController.navigate("server/$id") },
                onProfileClick = { navController.navigate("profile") }
            )
        }
        // A missing id argument gives 0.
        composable("server/{id}", arguments = listOf(navArgument("id") { type = NavType.IntType })) { entry ->
            ServerDetailScreen(id = entry.arguments?.getInt("id") ?: 0)
        }
        composable("profile") {
            ProfileScreen(onSignOut = {
                scope.launch {
                    prefs.clear()
                    RetrofitClient.setToken("")
                    navController.openClean("login")
                }
            })
        }
    }
}

/**
 * Opens route with an empty back stack beneath it.
 */
private fun NavHostController.openClean(route: String) {
    navigate(route) {
        // Removing every entry means Back from the new route leaves the app instead of returning
        // to a screen from the old session; single top avoids a second copy of a route that is
        // already on top.
        popUpTo(graph.id) { inclusive = true }
        launchSingleTop = true
    }
}
