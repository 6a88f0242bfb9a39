/*
 * Shows one server, driven entirely by the uiState of ServerDetailViewModel: a header, a four-tab
 * row and the selected tab's content below. Overview shows server and metric fields with test,
 * reboot and shutdown buttons. Metrics passes metricsHistory to MetricsChart. Command runs one
 * command line and shows its output. Services lists services with start, stop and restart. Every
 * button calls a vm method, and the vm's busy flags decide which buttons are disabled.
 */
package com.belberio.app.ui.servers

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.belberio.app.ui.components.MetricsChart

/**
 * Order matters: each tab's index selects its content in the when below.
 */
private val TABS = listOf("Overview", "Metrics", "Command", "Services")

/**
 * Loads server id once on open; the tabs show overview, metrics history, a command box and the
 * services.
 */
@Composable
fun ServerDetailScreen(id: Int, vm: ServerDetailViewModel = viewModel()) {
    val state by vm.uiState.collectAsStateWithLifecycle()
    // Keyed on id, so it runs again for a different id and whenever the screen re-enters
    // composition.
    LaunchedEffect(id) { vm.load(id) }

    Scaffold { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            // Falls back to Server until the server has loaded.
            Text(
                state.server?.name ?: "Server",
                style = MaterialTheme.typography.headlineSmall,
                modifier = Modifier.padding(16.dp)
            )
            // The selected tab lives in the vm, not in the composable.
            TabRow(selectedTabIndex = state.selectedTab) {
                TABS.forEachIndexed { i, title ->
                    Tab(selected = state.selectedTab == i, onClick = { vm.selectTab(i) }, text = { Text(title) })
                }
            }
            // One scroll state serves all tabs, so the scroll offset is kept when switching tabs.
            Column(
                Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                when (state.selectedTab) {
                    0 -> Overview(state, vm)
                    1 -> MetricsChart(points = state.metricsHistory)
                    // else covers index 3 and any other value, so an index out of range shows
                    // Services.
                    2 -> Command(state, vm)
                    else -> Services(state, vm)
                }
            }
        }
    }
}

@Composable
private fun Overview(state: ServerDetailUiState, vm: ServerDetailViewModel) {
    if (state.isLoading) CircularProgressIndicator()
    state.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    state.server?.let { s ->
        Text("IP: ${s.ip_address}:${s.ssh_port}")
        Text("Status: ${s.status}")
        s.group_name?.let { Text("Group: $it") }
        s.description?.let { Text(it) }
    }
    // Missing metric values show as a dash through pct.
    state.metrics?.let { m ->
        Text("CPU: ${pct(m.cpu_usage)}   RAM: ${pct(m.ram_usage)}   Disk: ${pct(m.disk_usage)}")
        m.load_average?.let { Text("Load: $it") }
        m.uptime?.let { Text("Uptime: $it") }
    }
    Button(onClick = vm::testConnection, enabled = !state.isTestingConnection) { Text("Test Connection") }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Reboot and shutdown share isActionLoading, so either request disables both buttons.
        OutlinedButton(onClick = vm::reboot, enabled = !state.isActionLoading) { Text("Reboot") }
        OutlinedButton(onClick = vm::shutdown, enabled = !state.isActionLoading) { Text("Shutdown") }
    }
    state.actionMessage?.let {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                it, modifier = Modifier.weight(1f),
                color = if (state.connectionResult == false) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface
            )
            TextButton(onClick = vm::clearActionMessage) { Text("Dismiss") }
        }
    }
}

@Composable
private fun Command(state: ServerDetailUiState, vm: ServerDetailViewModel) {
    OutlinedTextField(
        value = state.commandText, onValueChange = vm::updateCommand,
        label = { Text("Command") }, singleLine = true, modifier = Modifier.fillMaxWidth()
    )
    // Run stays disabled while a command is executing.
    Button(onClick = vm::executeCommand, enabled = !state.isExecutingCommand) { Text("Run") }
    if (state.isExecutingCommand) CircularProgressIndicator()
    // Output and error have separate fields, and each one shows when it is set.
    state.commandOutput?.let { Text(it, fontFamily = FontFamily.Monospace) }
    state.commandError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
}

@Composable
private fun Services(state: ServerDetailUiState, vm: ServerDetailViewModel) {
    if (state.isLoadingServices) CircularProgressIndicator()
    state.servicesError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    state.serviceActionMessage?.let { Text(it) }
    // One running action disables the buttons on every service card until it ends.
    val busy = state.serviceActionInProgress != null
    state.services.forEach { svc ->
        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(12.dp)) {
                Text(svc.name, style = MaterialTheme.typography.titleMedium)
                Text(svc.status)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The label is shown on the button; the lower-case action string is what
                    // serviceAction receives.
                    listOf("Start" to "start", "Stop" to "stop", "Restart" to "restart").forEach { (label, action) ->
                        TextButton(onClick = { vm.serviceAction(svc.name, action) }, enabled = !busy) { Text(label) }
                    }
                }
            }
        }
    }
}

/**
 * Null becomes a dash; other values get one decimal and a percent sign, so 7.26 gives 7.3%.
 */
private fun pct(v: Double?) = v?.let { "%.1f%%".format(it) } ?: "-"
