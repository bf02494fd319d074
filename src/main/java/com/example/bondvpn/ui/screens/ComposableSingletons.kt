package com.example.bondvpn.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

/**
 * Each val is created once, so every caller reuses the same stateless lambda; anything that varies
 * must be passed in at the call site.
 */
internal object ComposableSingletons {
  /**
   * The RowScope receiver matches Material3 Button-style content slots, so these lambdas can be
   * passed straight in as button content.
   */
  internal val lambda_minus1802577293: @Composable() (RowScope.() -> Unit) = {
    Text(
        text = "← Назад",
        color = accent,
      )
  }
  /**
   * With maxLines = 1, longer text is cut off instead of wrapping.
   */
  internal val lambda1780933705: @Composable() (RowScope.() -> Unit) = {
    Text(
        text = "Скопировать",
        maxLines = 1,
        style = MaterialTheme.typography.labelMedium,
      )
  }
  internal val lambda2082382919: @Composable() (RowScope.() -> Unit) = {
    Text(
        text = "Поделиться кодом",
        maxLines = 1,
        style = MaterialTheme.typography.labelMedium,
      )
  }
  internal val lambda405615874: @Composable() () -> Unit = {
      Text(text = "Название банка")
  }
  internal val lambda_minus22488899: @Composable() () -> Unit = {
      Text(text = "Сумма вывода, ₽")
  }
  internal val lambda_minus241293660: @Composable() (RowScope.() -> Unit) = {
    Text(
        text = "Применить код",
      )
  }
  internal val lambda_minus873353394: @Composable() () -> Unit = {
      Text(text = "Код приглашения")
  }
  internal val lambda_minus1296368601: @Composable() (RowScope.() -> Unit) = {
    Text(
        text = "Запросить вывод",
        fontWeight = FontWeight.SemiBold,
      )
  }
  internal val lambda_minus1489789223: @Composable() () -> Unit = {
      Text(text = "Ввести код друга")
  }
  internal val lambda_minus1652490321: @Composable() (RowScope.() -> Unit) = {
    Text(
        text = "Отмена",
      )
  }
  internal val lambda1432696886: @Composable() (RowScope.() -> Unit) = {
    Text(
        text = "Готово",
      )
  }
  /**
   * This shows the same text as lambda_minus873353394 but is a separate value, so editing one
   * leaves the other unchanged.
   */
  internal val lambda1862849451: @Composable() () -> Unit = {
      Text(text = "Код приглашения")
  }
  internal val lambda_minus2079044819: @Composable() (RowScope.() -> Unit) = {
    Text(
        text = "Применить",
      )
  }
  internal val lambda_minus1617207961: @Composable() () -> Unit = {
      Text(text = "+7 999 123-45-67")
  }
  internal val lambda_minus1648767578: @Composable() () -> Unit = {
      Text(text = "Телефон для СБП")
  }
}
