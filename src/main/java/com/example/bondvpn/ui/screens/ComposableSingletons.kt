/*
 * Holds fixed Compose content lambdas for screen text: button labels, field labels and
 * placeholders. Each lambda is created once in this object and reused, so callers pass the same
 * instance on every recomposition. The RowScope lambdas fit the row-based content slot of buttons,
 * and the plain ones fit the label and placeholder slots of text fields.
 */
package com.example.bondvpn.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

internal object ComposableSingletons {
  /**
   * This is the only label here with its own color; its size and weight come from the surrounding
   * text style.
   */
  internal val backButtonText: @Composable() (RowScope.() -> Unit) = {
    Text(
        text = "← Назад",
        color = accent,
      )
  }
  /**
   * maxLines = 1 with labelMedium keeps the label on one line in a narrow button, so longer text
   * is cut off instead of wrapping.
   */
  internal val copyButtonText: @Composable() (RowScope.() -> Unit) = {
    Text(
        text = "Скопировать",
        maxLines = 1,
        style = MaterialTheme.typography.labelMedium,
      )
  }
  internal val shareCodeButtonText: @Composable() (RowScope.() -> Unit) = {
    Text(
        text = "Поделиться кодом",
        maxLines = 1,
        style = MaterialTheme.typography.labelMedium,
      )
  }
  internal val bankNameLabel: @Composable() () -> Unit = {
      Text(text = "Название банка")
  }
  internal val withdrawAmountLabel: @Composable() () -> Unit = {
      Text(text = "Сумма вывода, ₽")
  }
  internal val applyCodeButtonText: @Composable() (RowScope.() -> Unit) = {
    Text(
        text = "Применить код",
      )
  }
  internal val inviteCodeLabel: @Composable() () -> Unit = {
      Text(text = "Код приглашения")
  }
  /**
   * SemiBold sets this label apart from the other button labels, which set no weight of their own.
   */
  internal val requestWithdrawalButtonText: @Composable() (RowScope.() -> Unit) = {
    Text(
        text = "Запросить вывод",
        fontWeight = FontWeight.SemiBold,
      )
  }
  internal val enterFriendCodeTitle: @Composable() () -> Unit = {
      Text(text = "Ввести код друга")
  }
  internal val cancelButtonText: @Composable() (RowScope.() -> Unit) = {
    Text(
        text = "Отмена",
      )
  }
  internal val doneButtonText: @Composable() (RowScope.() -> Unit) = {
    Text(
        text = "Готово",
      )
  }
  /**
   * This shows the same text as inviteCodeLabel but is a separate value, so editing one
   * leaves the other unchanged.
   */
  internal val inviteCodePlaceholder: @Composable() () -> Unit = {
      Text(text = "Код приглашения")
  }
  internal val applyButtonText: @Composable() (RowScope.() -> Unit) = {
    Text(
        text = "Применить",
      )
  }
  /**
   * As a placeholder this sample number shows only while the field is empty and is never the
   * field's value.
   */
  internal val sbpPhonePlaceholder: @Composable() () -> Unit = {
      Text(text = "+7 999 123-45-67")
  }
  internal val sbpPhoneLabel: @Composable() () -> Unit = {
      Text(text = "Телефон для СБП")
  }
}
