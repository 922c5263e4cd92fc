/*
 * Desenho das camadas do Poste Mais num canvas, usado pelas três páginas de edição.
 * Camada de imagem: {id, type:"image", url_imagem, left, top, width, height, opacity, shadow, filters:[{type,...}]}
 * Camada de texto:  {id, type:"textbox", text, fill, fontSize, textAlign, left, top, width, opacity, shadow,
 *                    id_fonte, url_fonte, fontFamily}
 * As imagens e fontes são carregadas uma vez e guardadas; quando chegam, a página é redesenhada (aoCarregar).
 */
var Desenho = (function () {
    var imagens = {};
    var fontes = {};
    var aoCarregar = function () {};

    function imagem(url) {
        if (!url) return null;
        var img = imagens[url];
        if (!img) {
            img = new Image();
            img.crossOrigin = "anonymous";
            img.onload = function () { aoCarregar(); };
            img.onerror = function () {
                // sem CORS: carrega sem crossOrigin (o canvas fica marcado, finaliza() avisa)
                if (img.crossOrigin) { img.crossOrigin = null; img.src = url; }
            };
            img.src = url;
            imagens[url] = img;
        }
        return img.complete && img.naturalWidth > 0 ? img : null;
    }

    function fonte(camada) {
        if (!camada.id_fonte || camada.id_fonte == 0 || !camada.url_fonte) return "sans-serif";
        var nome = "fonte_" + camada.id_fonte;
        if (!fontes[nome] && window.FontFace) {
            fontes[nome] = new FontFace(nome, "url(" + camada.url_fonte + ")");
            fontes[nome].load().then(function (f) { document.fonts.add(f); aoCarregar(); }, function () {});
        }
        return nome + ", sans-serif";
    }

    function filtroCss(camada) {
        var f = [];
        (camada.filters || []).forEach(function (x) {
            switch (x.type) {
                case "Brightness": f.push("brightness(" + (1 + x.brightness) + ")"); break;
                case "Contrast": f.push("contrast(" + (1 + x.contrast) + ")"); break;
                case "Saturation": f.push("saturate(" + (1 + x.saturation) + ")"); break;
                case "Blur": f.push("blur(" + (x.blur * 20) + "px)"); break;
                case "HueRotation": f.push("hue-rotate(" + (x.rotation * 180) + "deg)"); break;
                case "Vintage": f.push("sepia(0.5) contrast(1.2)"); break;
                case "Sepia": f.push("sepia(1)"); break;
                case "Polaroid": f.push("contrast(1.1) saturate(1.3) sepia(0.2)"); break;
                case "BlackWhite": f.push("grayscale(1) contrast(1.5)"); break;
                case "Invert": f.push("invert(1)"); break;
                case "Brownie": f.push("sepia(0.6) hue-rotate(-20deg) saturate(1.4)"); break;
            }
        });
        return f.length ? f.join(" ") : "none";
    }

    function linhas(ctx, texto, largura) {
        var saida = [];
        String(texto || "").split("\n").forEach(function (paragrafo) {
            var linha = "";
            paragrafo.split(" ").forEach(function (palavra) {
                var teste = linha ? linha + " " + palavra : palavra;
                if (linha && ctx.measureText(teste).width > largura) { saida.push(linha); linha = palavra; }
                else linha = teste;
            });
            saida.push(linha);
        });
        return saida;
    }

    /** Desenha uma camada; devolve a altura ocupada (o texto calcula a sua). */
    function camada(ctx, c) {
        ctx.save();
        ctx.globalAlpha = c.opacity == null ? 1 : c.opacity;
        if (c.shadow) {
            ctx.shadowColor = c.shadow.color || "rgba(0,0,0,0.6)";
            ctx.shadowBlur = c.shadow.blur == null ? 12 : c.shadow.blur;
            ctx.shadowOffsetX = c.shadow.offsetX == null ? 6 : c.shadow.offsetX;
            ctx.shadowOffsetY = c.shadow.offsetY == null ? 6 : c.shadow.offsetY;
        }
        if (c.type == "textbox") {
            var tamanho = c.fontSize || 72;
            ctx.font = tamanho + "px " + fonte(c);
            ctx.fillStyle = c.fill || "#3C3C3C";
            ctx.textBaseline = "top";
            var ls = linhas(ctx, c.text, c.width);
            ls.forEach(function (l, i) {
                var y = c.top + i * tamanho * 1.2;
                var alinhamento = c.textAlign || "left";
                if (alinhamento == "center") { ctx.textAlign = "center"; ctx.fillText(l, c.left + c.width / 2, y); }
                else if (alinhamento == "right") { ctx.textAlign = "right"; ctx.fillText(l, c.left + c.width, y); }
                else if (alinhamento == "justify" && i < ls.length - 1 && l.indexOf(" ") > 0) {
                    var palavras = l.split(" ");
                    var livre = c.width - ctx.measureText(palavras.join("")).width;
                    var x = c.left;
                    ctx.textAlign = "left";
                    palavras.forEach(function (p) { ctx.fillText(p, x, y); x += ctx.measureText(p).width + livre / (palavras.length - 1); });
                } else { ctx.textAlign = "left"; ctx.fillText(l, c.left, y); }
            });
            c.height = Math.round(ls.length * tamanho * 1.2);
        } else if (c.type == "image") {
            var img = imagem(c.url_imagem);
            if (img) {
                ctx.filter = filtroCss(c);
                ctx.drawImage(img, c.left, c.top, c.width, c.height);
            }
        } else if (c.type == "produto") {
            // espaço de produto ainda vazio
            ctx.setLineDash([18, 12]);
            ctx.lineWidth = 4;
            ctx.strokeStyle = "#9E9E9E";
            ctx.strokeRect(c.left, c.top, c.width, c.height);
        }
        ctx.restore();
    }

    /** A camada de cima que contém o ponto (x, y), ou null. */
    function camadaEm(camadas, x, y) {
        for (var i = camadas.length - 1; i >= 0; i--) {
            var c = camadas[i];
            if (c.type != "produto" && x >= c.left && x <= c.left + c.width && y >= c.top && y <= c.top + (c.height || 0)) return c;
        }
        return null;
    }

    return {
        camada: camada,
        camadaEm: camadaEm,
        filtroCss: filtroCss,
        aoCarregar: function (f) { aoCarregar = f; }
    };
})();

/** Chamada da ponte "activity" (sem ela, por exemplo num navegador comum, nada acontece). */
function ponte(metodo, a, b) {
    if (!window.activity) return null;
    if (arguments.length == 1) return window.activity[metodo]();
    if (arguments.length == 2) return window.activity[metodo](a);
    return window.activity[metodo](a, b);
}
