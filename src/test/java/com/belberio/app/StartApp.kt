/*
 * Launches MainActivity against a Backend whose URL is put in the backend.url property before
 * launch, then waits for the first screen and optionally signs in. It then lets the UI settle and
 * dumps every text node and any open dialog to standard output. The text collection works in two
 * steps: a recursive walk gathers strings in tree order, then they are joined and printed.
 */
package com.belberio.app

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/**
 * The app's start command (see README), not part of the test suite: starts the backend stand-in
 * with the arguments in -Dbackend.args, runs MainActivity (with ServerManagerApp) under Robolectric
 * against it, signs in through the sign-in screen when -Dsignin=user:password is given, and prints
 * the text of the screen shown, with any dialog.
 */
@RunWith(AndroidJUnit4::class)
class StartApp {
    @OptIn(ExperimentalTestApi::class)
    @get:Rule
    val compose = createEmptyComposeRule(StandardTestDispatcher())

    @Test
    fun start() {
        // Splitting on single spaces and dropping blanks means an unset property gives no
        // arguments, and doubled spaces add no empty ones; "--version  9.0.0" becomes
        // ["--version", "9.0.0"].
        val args = System.getProperty("backend.args", "").split(" ").filter { it.isNotBlank() }
        System.setProperty("backend.url", Backend.start(*args.toTypedArray()))
        ActivityScenario.launch(MainActivity::class.java)
        // Either label ends the wait, so the dump works whether the app opens signed in or not;
        // after 10 seconds without one the wait fails.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Sign In") or hasText("Dashboard")).fetchSemanticsNodes().isNotEmpty() }
        // With limit 2, only the first colon separates, so "bob:a:b" gives user "bob" and password
        // "a:b"; the value needs at least one colon for the second part to exist.
        System.getProperty("signin")?.split(":", limit = 2)?.let { (user, password) ->
            compose.onNode(hasText("Username") and hasSetTextAction()).performTextInput(user)
            compose.onNode(hasText("Password") and hasSetTextAction()).performTextInput(password)
            compose.onNodeWithText("Sign In").tap()
            // The two texts are awaited in turn so that the list data has arrived before the dump,
            // not just the dashboard header.
            compose.waitForText("Total:")
            compose.waitForText("web-01")
        }
        // About two seconds of sleeping, with idle passes in between, give late-arriving work time
        // to reach the screen before it is read.
        repeat(20) { Thread.sleep(100); compose.waitForIdle() }
        val lines = mutableListOf<String>()
        // Depth-first walk: a node's own texts come before its children's, and editable fields
        // appear in brackets only when they hold text.
        fun collect(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { lines += it.text }
            node.config.getOrNull(SemanticsProperties.EditableText)?.let { if (it.text.isNotEmpty()) lines += "[${it.text}]" }
            node.children.forEach(::collect)
        }
        // The unmerged tree keeps texts that merging would fold into a parent, and every root is
        // walked, not just the first window.
        compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach(::collect)
        println("==== screen ====\n" + lines.joinToString("\n"))
        // Only the most recent dialog is reported, and only while it is still showing.
        ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }?.let {
            println("==== dialog (cancelable: ${shadowOf(it).isCancelable}) ====\n${shadowOf(it).title}\n${shadowOf(it).message}")
        }
    }
}
