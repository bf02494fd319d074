package com.example.bondvpn.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

// Static composable lambdas reused by the home screen.
object `ComposableSingletons$HomeScreenKt` {

    /**
     * Every lambda here is a val on an object, so each is built once on first access and the same
     * instance is passed on each recomposition. This one adds a fixed 8dp gap as its own lazy-list
     * item.
     */
    internal val `lambda$-209692496`: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(8.dp))
    }

    internal val `lambda$-811891968`: @Composable RowScope.() -> Unit = {
        Text("Выбрать сервер", fontWeight = FontWeight.SemiBold)
    }

    /**
     * The label breaks onto two lines with an explicit newline, so maxLines = 2 fits it exactly. A
     * longer label would be cut off at two lines.
     */
    internal val `lambda$1178877347`: @Composable RowScope.() -> Unit = {
        Text(
            text = "Моя реферальная\nпрограмма",
            textAlign = TextAlign.Center,
            maxLines = 2,
            style = MaterialTheme.typography.labelSmall,
        )
    }

    internal val `lambda$-792726950`: @Composable RowScope.() -> Unit = {
        Text(
            text = "Ввести код друга",
            textAlign = TextAlign.Center,
            maxLines = 2,
            style = MaterialTheme.typography.labelSmall,
        )
    }

    /**
     * The icon has no content description, so screen readers read only the label. The two leading
     * spaces in the text are the only gap between the 18dp icon and the label.
     */
    internal val `lambda$1401653146`: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.Refresh,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
        )
        Text("  Обновить", fontWeight = FontWeight.SemiBold)
    }

    /**
     * Same layout as the refresh button: a decorative 18dp icon, then two spaces of padding inside
     * the label.
     */
    internal val `lambda$-1243581480`: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.Language,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
        )
        Text("  Серверы", fontWeight = FontWeight.SemiBold)
    }

    /**
     * This label matches the one further down, but the two are separate values. Editing one does
     * not change the other.
     */
    internal val `lambda$-370562148`: @Composable RowScope.() -> Unit = {
        Text("Закрыть")
    }

    internal val `lambda$1786135331`: @Composable () -> Unit = {
        Text("BondVPN Premium", fontWeight = FontWeight.ExtraBold)
    }

    internal val `lambda$865264130`: @Composable RowScope.() -> Unit = {
        Text("Обновить тарифы", fontWeight = FontWeight.SemiBold)
    }

    /**
     * Inner padding is 14dp, with 8dp between the title and each benefit row.
     */
    internal val `lambda$-168859728`: @Composable ColumnScope.() -> Unit = {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // The title colour is fixed white rather than taken from the theme, so it does not
            // follow theme changes.
            Text(
                text = "Преимущества подписки",
                color = Color.White,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.bodyLarge,
            )
            // The benefits appear in the order of these calls.
            PremiumBenefitRow("Более высокая скорость")
            PremiumBenefitRow("Стабильное подключение")
            PremiumBenefitRow("Полный доступ ко всем серверам")
            PremiumBenefitRow("Удобная оплата прямо в приложении")
        }
    }

    internal val `lambda$-1615916579`: @Composable RowScope.() -> Unit = {
        Text("Выбрать", fontWeight = FontWeight.SemiBold)
    }

    internal val `lambda$-1238763041`: @Composable RowScope.() -> Unit = {
        Text("Сбросить", fontWeight = FontWeight.SemiBold)
    }

    internal val `lambda$-2032453683`: @Composable RowScope.() -> Unit = {
        Text("Сбросить")
    }

    internal val `lambda$564720388`: @Composable RowScope.() -> Unit = {
        Text("Готово")
    }

    internal val `lambda$-844819856`: @Composable () -> Unit = {
        Text("Исключения VPN", fontWeight = FontWeight.Bold)
    }

    internal val `lambda$1832164389`: @Composable () -> Unit = {
        Text("Домен")
    }

    internal val `lambda$-1730627452`: @Composable () -> Unit = {
        Text("sberbank.ru")
    }

    internal val `lambda$-471838597`: @Composable RowScope.() -> Unit = {
        Text("+", fontWeight = FontWeight.Bold)
    }

    internal val `lambda$9647999`: @Composable RowScope.() -> Unit = {
        Text("Очистить сайты")
    }

    internal val `lambda$-584117439`: @Composable () -> Unit = {
        Text("Поиск приложения")
    }

    internal val `lambda$-1633489440`: @Composable () -> Unit = {
        Text("Название или пакет")
    }

    internal val `lambda$1612105855`: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.Search, contentDescription = null)
    }

    internal val `lambda$455439354`: @Composable RowScope.() -> Unit = {
        Text("Удалить")
    }

    internal val `lambda$-1507813362`: @Composable RowScope.() -> Unit = {
        Text("Обновление загружается", fontWeight = FontWeight.SemiBold)
    }

    /**
     * Same icon-and-spaced-label pattern as the other refresh buttons.
     */
    internal val `lambda$667429333`: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.Refresh,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
        )
        Text("  Проверить обновления", fontWeight = FontWeight.SemiBold)
    }

    internal val `lambda$-1460636485`: @Composable RowScope.() -> Unit = {
        Text("Закрыть")
    }

    internal val `lambda$1379881044`: @Composable () -> Unit = {
        Text("Выбор сервера", fontWeight = FontWeight.Bold)
    }
}
