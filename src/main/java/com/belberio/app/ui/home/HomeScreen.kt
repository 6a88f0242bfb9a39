/*
 * Fetches dashboard stats once from DashboardRepository and keeps them in local state. The server
 * list, search text, paging flags and list error come from the uiState of ServerListViewModel.
 * Search edits go to updateSearch, Retry goes to loadServers and reaching the last row calls
 * loadMore. Tapping a row passes the server id to onServerClick.
 */
package com.belberio.app.ui.home

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.belberio.app.data.model.Server
import com.belberio.app.data.model.Stats
import com.belberio.app.data.repository.DashboardRepository
import com.belberio.app.ui.servers.ServerListViewModel

/**
 * Dashboard figures on top, then the searchable server list; the next page loads when the last
 * row is composed.
 */
@Composable
fun HomeScreen(
    onServerClick: (Int) -> Unit,
    onProfileClick: () -> Unit,
    vm: ServerListViewModel = viewModel()
) {
    // vm is scoped to this back stack entry, so the list and search text survive visits to other
    // screens. stats and statsError are local and load again whenever the screen re-enters
    // composition.
    val state by vm.uiState.collectAsStateWithLifecycle()
    var stats by remember { mutableStateOf<Stats?>(null) }
    var statsError by remember { mutableStateOf<String?>(null) }
    LaunchedEffect(Unit) {
        try {
            // An unsuccessful answer shows its error; a successful one without data leaves stats
            // null and shows nothing.
            val response = DashboardRepository().getStatus()
            if (response.success) stats = response.data?.stats
            else statsError = response.error ?: "Failed to load status"
        } catch (e: Exception) {
            // Thrown failures, such as network errors, end up in the same error line.
            statsError = e.message ?: "Network error"
        }
    }

    Scaffold { padding ->
        Column(Modifier.fillMaxSize().padding(padding).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text("Dashboard", style = MaterialTheme.typography.headlineSmall, modifier = Modifier.weight(1f))
                TextButton(onClick = onProfileClick) { Text("Profile") }
            }
            stats?.let { s ->
                Text("Total: ${s.total_servers}   Online: ${s.online_servers}   Offline: ${s.offline_servers}")
                Text("CPU: ${pct(s.avg_cpu)}   RAM: ${pct(s.avg_ram)}   Disk: ${pct(s.avg_disk)}")
            }
            statsError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            OutlinedTextField(
                value = state.searchQuery, onValueChange = vm::updateSearch,
                label = { Text("Search servers") }, singleLine = true, modifier = Modifier.fillMaxWidth()
            )
            state.error?.let {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.weight(1f))
                    Button(onClick = vm::loadServers) { Text("Retry") }
                }
            }
            if (state.isLoading) CircularProgressIndicator(Modifier.align(Alignment.CenterHorizontally))
            LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                itemsIndexed(state.servers) { index, server ->
                    if (index == state.servers.lastIndex && state.hasMore) {
                        LaunchedEffect(index) { vm.loadMore() }
                    }
                    ServerRow(server) { onServerClick(server.id) }
                }
                // Footer spinner below the rows while a further page loads.
                if (state.isLoadingMore) item { CircularProgressIndicator(Modifier.padding(8.dp)) }
            }
        }
    }
}

@Composable
private fun ServerRow(server: Server, onClick: () -> Unit) {
    // The whole card is the tap target.
    Card(Modifier.fillMaxWidth().clickable(onClick = onClick)) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(server.name, style = MaterialTheme.typography.titleMedium)
                Text(server.ip_address, style = MaterialTheme.typography.bodySmall)
            }
            Text(server.status)
        }
    }
}

/**
 * One decimal and a percent sign in the default locale, so 42.36 becomes 42.4%.
 */
private fun pct(v: Double) = "%.1f%%".format(v)
