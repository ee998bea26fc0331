package br.com.garmero.app;

import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

/** Utilitários de tela compartilhados pelas activities e adapters do chat. */
public final class UiUtil {

    private static final DateTimeFormatter CLOCK = DateTimeFormatter.ofPattern("HH:mm");

    private UiUtil() {}

    /**
     * The screens draw behind the system bars (setDecorFitsSystemWindows false), so the root is
     * padded by the bars, and by the keyboard while it is open, on top of its own padding.
     */
    public static void applySystemInsets(View root) {
        final int left = root.getPaddingLeft(), top = root.getPaddingTop();
        final int right = root.getPaddingRight(), bottom = root.getPaddingBottom();
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars()
                    | WindowInsetsCompat.Type.ime());
            v.setPadding(left + bars.left, top + bars.top, right + bars.right, bottom + bars.bottom);
            return WindowInsetsCompat.CONSUMED;
        });
    }

    /** Hora local "HH:mm" de um created_at ISO-8601 com fuso; "" quando vazio ou inválido. */
    public static String clock(String createdAt) {
        if (createdAt == null || createdAt.isEmpty()) return "";
        try {
            return OffsetDateTime.parse(createdAt).atZoneSameInstant(ZoneId.systemDefault())
                    .format(CLOCK);
        } catch (DateTimeParseException e) {
            return "";
        }
    }
}
