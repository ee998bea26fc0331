package br.com.garmero.app;

import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.request.RequestOptions;

/**
 * Centraliza o carregamento de imagens do chat (avatares e mídias) com Glide.
 *
 * O que vem do servidor do chat carrega atrás da autenticação por cookie de sessão.
 */
public final class ChatImages {
    private ChatImages() {}

    /** Avatar circular. {@code url} relativa (ex.: "/uploads/...") é resolvida contra a base. */
    public static void loadAvatar(ImageView view, String url) {
        if (url == null || url.isEmpty()) {
            Glide.with(view).clear(view);
            view.setImageDrawable(null);
            return;
        }
        Glide.with(view)
                .load(glideUrl(url))
                .apply(RequestOptions.circleCropTransform())
                .into(view);
    }

    /** Mídia do balão; sem URL, a view é escondida. */
    public static void loadMedia(ImageView view, String url) {
        if (url == null || url.isEmpty()) {
            view.setVisibility(View.GONE);
            Glide.with(view).clear(view);
            return;
        }
        view.setVisibility(View.VISIBLE);
        Glide.with(view).load(glideUrl(url)).into(view);
    }

    /** Interrompe o carregamento de uma view. */
    public static void clear(ImageView view) {
        Glide.with(view).clear(view);
    }

    private static GlideUrl glideUrl(String url) {
        String full = url.startsWith("/") ? KisApi.baseUrl() + url : url;
        LazyHeaders.Builder headers = new LazyHeaders.Builder();
        String cookies = KisApi.cookieHeader(full);
        if (!cookies.isEmpty()) headers.addHeader("Cookie", cookies);
        headers.addHeader("Referer", KisApi.baseUrl() + "/");
        headers.addHeader("Sec-Fetch-Site", "same-origin");
        return new GlideUrl(full, headers.build());
    }
}
