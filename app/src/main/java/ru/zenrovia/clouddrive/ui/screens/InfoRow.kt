package ru.zenrovia.clouddrive.ui.screens

import androidx.compose.runtime.Composable
import ru.zenrovia.clouddrive.ui.components.MetaRow

/** Строка сведений о файле или папке: «название — значение». */
@Composable
fun InfoRow(label: String, value: String) = MetaRow(label, value)
