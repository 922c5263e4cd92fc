/*
 * Validates and formats text common in Brazilian apps: CPF and CNPJ check digits, e-mail, date and
 * postal-code strings, phone numbers, card numbers, money and plain numbers. It also handles
 * dates, URL parameters, initials and accent removal. The object holds no state, so every method
 * depends only on its arguments and can be called in any order. Most formatters first reduce input
 * to digits with removeNaoNumericos and choose a layout from the digit count; nullable inputs are
 * screened with isEmpty. Parse and format failures are mostly caught and turned into an empty
 * string, null, false or the input's toString instead of being thrown.
 */
package br.com.norrivel.divalentini.helper

import android.util.Log
import java.math.RoundingMode
import java.net.URL
import java.net.URLDecoder
import java.text.Normalizer
import java.text.NumberFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Currency
import java.util.InputMismatchException
import java.util.Locale
import java.util.UUID
import java.util.regex.Pattern

object StringUtils {

    fun removeNaoAlphanumericos(str: String?): String {
        var result = ""
        if (str != null) {
            // Only ASCII letters and digits survive, so accented letters are dropped too:
            // "São-Paulo 1" becomes "SoPaulo1".
            result = str.trim().replace(Regex("[^A-Za-z0-9]"), "")
        }
        return result
    }

    fun removeNaoNumericos(str: String?): String {
        var result = ""
        if (str != null) {
            result = str.trim().replace(Regex("[^0-9]"), "")
        }
        return result
    }

    fun validaEmail(str: String?): Boolean {
        // The ^ and $ anchors make find() test the whole string; the domain must end in a dot and
        // 2 to 6 letters, in either case.
        return Pattern.compile(
                "^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,6}$",
                Pattern.CASE_INSENSITIVE
        ).matcher(str).find()
    }

    fun validaCPF(document: String): Boolean {
        // Check if empty
        if (document.isEmpty()) {
            return false
        }

        // Non-digits are skipped, so formatted input such as "111.444.777-35" is checked on its 11
        // digits.
        val entity = document.filter { it.isDigit() }.map { it.toString().toInt() }
        val cpf = ArrayList<Int>()
        for (i in entity) {
            cpf.add(i)
        }
        if (cpf.size != 11) {
            return false
        }
        // CPFs formed by a single repeated digit are invalid
        for (digito in 0..9) {
            val repetidos = ArrayList<Int>()
            for (i in 0..10) {
                repetidos.add(digito)
            }
            if (cpf == repetidos) {
                return false
            }
        }
        // First check digit is the sum of digit times (position+1) mod 11, with 10 mapped to 0.
        // For 111.444.777-35 the sum is 234, and 234 mod 11 = 3.
        var d1 = 0
        for (i in 0..8) {
            d1 += (i + 1) * cpf[i]
        }
        d1 %= 11
        if (d1 >= 10) {
            d1 = 0
        }
        // Second check digit weights positions 0..8 by their index and adds 9 times d1. For the
        // same CPF, 198 + 27 = 225, and 225 mod 11 = 5, so "35" matches.
        var d2 = 0
        for (i in 0..8) {
            d2 += i * cpf[i]
        }
        d2 += (9 * d1)
        d2 %= 11
        if (d2 >= 10) {
            d2 = 0
        }
        return d1 == cpf[9] && d2 == cpf[10]
    }

    fun validaCNPJ(document: String): Boolean {
        val CNPJ = removeNaoNumericos(document)

        // considera-se erro CNPJ's formados por uma sequencia de numeros iguais
        if (CNPJ == "00000000000000" ||
                CNPJ == "11111111111111" ||
                CNPJ == "22222222222222" ||
                CNPJ == "33333333333333" ||
                CNPJ == "44444444444444" ||
                CNPJ == "55555555555555" ||
                CNPJ == "66666666666666" ||
                CNPJ == "77777777777777" ||
                CNPJ == "88888888888888" ||
                CNPJ == "99999999999999" ||
                CNPJ.length != 14) {
            return false
        }

        try {
            // Weights run 2..9 from the rightmost digit leftward and then start again at 2. For
            // 11.222.333/0001-81 the first pass sums 102; 102 mod 11 = 3 gives 11 - 3 = 8. The
            // second pass, which includes that 8, sums 120; 120 mod 11 = 10 gives 1.
            var sm = 0
            var peso = 2
            var dig10: Char
            var dig11: Char
            var r: Int
            var num: Int

            // Calculo do 1o. Digito Verificador
            for (i in 11 downTo 0) {
                // converte o i-esimo caractere do CNPJ em um numero:
                // por exemplo, transforma o caractere '0' no inteiro 0
                // (48 eh a posicao de '0' na tabela ASCII)
                num = CNPJ[i].code - 48
                sm += num * peso
                peso++
                if (peso == 10) peso = 2
            }
            r = sm % 11
            // A remainder of 0 or 1 yields digit '0'; otherwise 11 - r is turned back into its
            // digit character so it can be compared with the CNPJ characters.
            dig10 =
                    if (r == 0 || r == 1) '0'
                    else ((11 - r) + 48).toChar()

            // Calculo do 2o. Digito Verificador
            sm = 0
            peso = 2
            for (i in 12 downTo 0) {
                num = CNPJ[i].code - 48
                sm += num * peso
                peso++
                if (peso == 10) peso = 2
            }
            r = sm % 11
            dig11 =
                    if (r == 0 || r == 1) '0'
                    else ((11 - r) + 48).toChar()

            return (dig10 == CNPJ[12]) && (dig11 == CNPJ[13])
        } catch (erro: InputMismatchException) {
            return false
        }

    }

    fun validaCpfCnpj(document: String): Boolean {
        // The digit count only chooses the validator. The original string is passed on, because
        // both validators strip non-digits themselves.
        val validDocument = removeNaoNumericos(document)
        if (validDocument.length == 11) {
            return validaCPF(document)
        } else if (validDocument.length == 14) {
            return validaCNPJ(document)
        }
        return false
    }

    fun validaData(data: String, formato: String?): Boolean {
        // With no pattern given, day/month/four-digit-year is assumed, and it is parsed with the
        // device's default locale.
        val format = formato ?: "dd/MM/yyyy"
        try {
            val dateFormat = SimpleDateFormat(
                    format,
                    Locale.getDefault()
            )
            // Strict parsing: day 31 of February or month 13 fail instead of rolling over.
            dateFormat.isLenient = false
            dateFormat.parse(data)
            return true
        } catch (e: ParseException) {
            e.printStackTrace()
            return false
        }

    }

    fun validaCep(cep: String): Boolean {
        // Only the length is checked, so callers must pass bare digits: "12345-678" has 9
        // characters and fails.
        return cep.length == 8
    }

    fun formataData(calendar: Calendar, formato: String?): String {
        var result: String = ""
        // A null or malformed pattern makes SimpleDateFormat throw inside the try, so the result
        // stays the empty string.
        try {
            val dateFormat = SimpleDateFormat(
                    formato,
                    Locale("pt", "BR")
            )
            result = dateFormat.format(calendar.time)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return result
    }

    fun convertCalendar(data: String?, formato: String, locale: Locale): Calendar? {
        // Blank input and unparseable text both give null, so callers cannot tell the two cases
        // apart.
        if (isEmpty(data)) return null
        try {
            val sdf = SimpleDateFormat(formato, locale)
            val cal = Calendar.getInstance(locale)
            cal.time = sdf.parse(data)
            return cal
        } catch (e: Exception) {
            return null
        }

    }

    fun convertDataParaSQLite(calendar: Calendar?): String {
        var result = ""
        if (calendar != null) {
            // Fixed-width year-month-day hour:minute:second text. A null calendar gives an empty
            // string.
            val dateFormat = SimpleDateFormat(
                    "yyyy-MM-dd HH:mm:ss",
                    Locale.getDefault()
            )
            result = dateFormat.format(calendar.time)
        }
        return result
    }

    fun join(arr: IntArray, separador: String?): String {
        val builder = StringBuilder()
        for (i in arr.indices) {
            // The separator goes only between elements, e.g. [1, 2, 3] with ", " gives "1, 2, 3".
            if (i > 0) {
                builder.append(separador)
            }
            builder.append(arr[i])
        }
        return builder.toString()
    }

    fun join(arr: List<Any>?, separador: String?): String {
        if (arr == null) {
            return ""
        }
        val builder = StringBuilder()
        for (i in arr.indices) {
            if (i > 0) {
                builder.append(separador)
            }
            builder.append(arr[i].toString())
        }
        return builder.toString()
    }

    /**
     * Returns null when the parameter is absent but "" when anything throws. A URL without a
     * query, or a pair lacking '=', ends in the catch.
     */
    fun getParametroURL(strUrl: String?, param: String): String? {
        try {
            val url = URL(strUrl)
            val query = url.query
            val map = LinkedHashMap<String, String>()

            for (pair in query.split("&").toTypedArray()) {
                val idx = pair.indexOf("=")
                val key = URLDecoder.decode(pair.substring(0, idx), "UTF-8")
                val value = URLDecoder.decode(pair.substring(idx + 1), "UTF-8")

                // A repeated key keeps its last value, e.g. query "a=1&a=2" gives "2" for "a".
                map[key] = value
            }

            return map[param]
        } catch (e: Exception) {
            e.message?.let { Log.e("[ERRO]", it) }
            return ""
        }

    }

    fun getVideoIDYoutubeURL(url: String?): String? {
        // The lookbehind needs one of the known path or query markers right before the ID. The ID
        // runs until '#', '&', '?' or a newline, so "watch?v=abc&t=5" yields "abc".
        val pat = "(?<=watch\\?v=|/videos/|embed\\/|youtu.be\\/|\\/v\\/|\\/e\\/|watch\\?v%3D|watch\\?feature=player_embedded&v=|%2Fvideos%2F|embed%\u200C\u200B2F|youtu.be%2F|%2Fv%2F)[^#\\&\\?\\n]*"

        val compiledPattern = Pattern.compile(pat)
        val matcher = compiledPattern.matcher(url)

        if (matcher.find()) {
            return matcher.group()
        }
        return null
    }

    fun formatCPF(cpf: String?): String {
        // Layout is applied only at exactly 11 digits: "12345678901" becomes "123.456.789-01".
        // Other lengths come back as bare digits.
        var temp = removeNaoNumericos(cpf)
        if (temp.length == 11) {
            val parte1 = temp.substring(0, 3)
            val parte2 = temp.substring(3, 6)
            val parte3 = temp.substring(6, 9)
            val digitos = temp.substring(9, 11)
            temp = "$parte1.$parte2.$parte3-$digitos"
        }
        return temp
    }

    fun formatCEP(cep: String?): String {
        var temp = removeNaoNumericos(cep)
        // "01310100" becomes "01310-100". Any other digit count is returned unformatted.
        if (temp.length == 8) {
            var prefixo = temp.substring(0, 5)
            var sufixo = temp.substring(5, 8)
            temp = "$prefixo-$sufixo"
        }
        return temp
    }

    fun formatCNPJ(cnpj: String?): String {
        var temp = removeNaoNumericos(cnpj)
        // "11222333000181" becomes "11.222.333/0001-81". The four digits after the slash are kept
        // as one group.
        if (temp.length == 14) {
            var parte1 = temp.substring(0, 2)
            var parte2 = temp.substring(2, 5)
            var parte3 = temp.substring(5, 8)
            var filial = temp.substring(8, 12)
            var digitos = temp.substring(12)
            temp = "$parte1.$parte2.$parte3/$filial-$digitos"
        }
        return temp
    }

    fun formatCPFouCNPJ(cpfOuCnpj: String?): String {
        // Dispatch by digit count. The formatters re-strip the original input, and counts other
        // than 11 or 14 return only the digits.
        var temp = removeNaoNumericos(cpfOuCnpj)
        if (temp.length == 14) {
            temp = formatCNPJ(cpfOuCnpj)
        } else if (temp.length == 11) {
            temp = formatCPF(cpfOuCnpj)
        }

        return temp
    }

    fun capitaliza(s: String?): String {
        if ((s == null) || (s.length == 0)) {
            return ""
        }
        val first = s[0]
        // Only the first character changes; the rest keeps its case, so "aBC" becomes "ABC".
        if (Character.isUpperCase(first)) {
            return s
        } else {
            return Character.toUpperCase(first) + s.substring(1)
        }
    }

    fun capitalizaPalavras(s: String?): String {
        if ((s == null) || (s.length == 0)) {
            return ""
        }
        // Splitting on single spaces means runs of spaces yield empty words, which add extra
        // spaces. Each word's tail is lowercased, so "abc DEF" becomes "Abc Def".
        val str = s.split(" ").toTypedArray()
        val builder = StringBuilder()
        for (i in str) {
            if (i.length > 0) {
                builder.append(Character.toUpperCase(i[0]))
            }
            if (i.length > 1) {
                builder.append(i.substring(1).toLowerCase())
            }
            builder.append(" ")
        }
        return builder.toString().trim { it <= ' ' }
    }

    fun formataDinheiro(o: Any?, locale: Locale?): String {
        var result: String

        try {
            val numberFormat = NumberFormat.getCurrencyInstance(locale)
            val moneySymbol = Currency.getInstance(locale).getSymbol(locale)
            // A null amount is formatted as zero in the locale's currency.
            result = if (o == null) {
                numberFormat.format(0).replace(moneySymbol, moneySymbol)
            } else {
                numberFormat.format(o).replace(moneySymbol, moneySymbol)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            result = o.toString()
        }

        return result
    }

    fun formataDinheiroClean(o: Any, casasDecimais: Int): String {
        var result: String

        try {

            // Always formats as Brazilian real with exactly casasDecimais fraction digits,
            // rounding half-even. The currency symbol is then removed, but any spacing the format
            // puts beside it stays.
            val locale = Locale("pt", "BR")
            val numberFormat = NumberFormat.getCurrencyInstance(locale)
            numberFormat.roundingMode = RoundingMode.HALF_EVEN
            numberFormat.minimumFractionDigits = casasDecimais
            numberFormat.maximumFractionDigits = casasDecimais
            val moneySymbol = Currency.getInstance(locale).getSymbol(locale)
            result = numberFormat.format(o).replace(moneySymbol, "")
        } catch (e: Exception) {
            e.printStackTrace()
            result = o.toString()
        }

        return result
    }

    fun formataNumero(o: Any?): String {
        var result: String

        try {
            if (o == null) {
                return "0"
            }
            result = o.toString()
            // Zeros are trimmed only after a dot, so integers keep theirs. 2.50 gives "2.5" and
            // then "2,5"; 3.0 gives "3." and then "3".
            if (result.contains(".")) {
                result = result.replace(Regex("0*$"), "")
                result = result.replace(Regex("\\.$"), "")
            }
            result = result.replace(".", ",")
        } catch (e: Exception) {
            e.printStackTrace()
            result = o.toString()
        }

        return result
    }

    fun getPrimeiraPalavra(string: String?): String? {
        if (string != null) {
            if (string.contains(" ")) {
                // Splitting on any run of whitespace, so "abc   def" gives "abc". Strings without
                // a plain space are returned whole.
                val nomes = string.split("\\s+".toRegex()).toTypedArray()
                return nomes[0]
            }
        }
        return string
    }

    fun formataTelefone(string: String?): String? {
        if (isEmpty(string)) return null
        var result = string!!
        val numero = removeNaoNumericos(string.trim())

        // Input with a space is taken as formatted already and returned unchanged. Lengths and
        // digits below are read from the digits only, which the replacement also runs on.
        if (!string.contains(" ")) {

            // XXXX-XXXX / XXXXX-XXXX
            if (numero.length == 8) {
                val pattern1 = Regex("(\\d{4})(\\d+)")
                // 8 digits become "1234-5678"; 9 digits split 5-4.
                result = pattern1.replaceFirst(numero, "$1-$2")
            } else if (numero.length == 9) {
                val pattern1 = Regex("(\\d{5})(\\d+)")
                result = pattern1.replaceFirst(numero, "$1-$2")
            }

            // (XX) XXXX-XXXX
            else if (numero.length == 10) {
                val pattern = Regex("(\\d{2})(\\d{4})(\\d+)")
                // 10 digits are area code plus landline: "1134567890" becomes "(11) 3456-7890".
                result = pattern.replaceFirst(numero, "($1) $2-$3")
            } else if (numero.length == 11 && numero[0] == '0') { // (0XX) XXXX-XXXX
                val pattern = Regex("(\\d{3})(\\d{4})(\\d+)")
                result = pattern.replaceFirst(numero, "($1) $2-$3")
            } else if (numero.length == 11 && (numero[2] == '9' || numero[2] == '8')) { // (XX) 9XXXX-XXXX
                val pattern = Regex("(\\d{2})(\\d{5})(\\d+)")
                result = pattern.replaceFirst(numero, "($1) $2-$3")
            }

            // (0XX) 9XXXX-XXXX
            else if (numero.length == 12 && numero[0] == '0' && (numero[3] == '9' || numero[3] == '8')) {
                val pattern = Regex("(\\d{3})(\\d{5})(\\d+)")
                result = pattern.replaceFirst(numero, "($1) $2-$3")
            }
        }
        return result
    }

    fun formataPhone(phone: String?): String? {
        var temp = phone
        if (!isEmpty(phone)) {
            // Lengths are taken from the raw string, not its digits, so only unformatted input
            // matches. "11987654321" becomes "(11)98765-4321", with no space after the
            // parenthesis.
            if (phone!!.length == 11) {
                var ddd = phone.substring(0, 2)
                var prefixo = phone.substring(2, 7)
                var sufixo = phone.substring(7)
                temp = "($ddd)$prefixo-$sufixo"
            } else if (phone.length == 10) {
                var ddd = phone.substring(0, 2)
                var prefixo = phone.substring(2, 6)
                var sufixo = phone.substring(6)
                temp = "($ddd)$prefixo-$sufixo"
            }
        }
        return temp
    }

    fun getIniciais(string: String?): String? {
        if (isEmpty(string)) {
            return null
        }
        if (!string!!.contains(" ")) {
            return string.substring(0, 1)
        } else {
            // Takes the first letters of the first and last non-empty words, so "abc def ghi"
            // gives "ag".
            return string.split(' ')
                    .mapNotNull { it.firstOrNull()?.toString() }
                    .let { (it.firstOrNull() + it.lastOrNull()).trim() }
        }
    }

    fun isEmpty(str: String?): Boolean {
        var result = true
        if (str != null) {
            // Characters at or below the space code point, including control characters, count as
            // blank.
            result = str.trim { it <= ' ' }.length == 0
        }
        return result
    }

    fun isNumber(str: String?): Boolean {
        // Only whole numbers within Int range count: "-5" is true, while "3.5" and digit strings
        // too long for Int are false.
        return str?.toIntOrNull() != null
    }

    fun getBandeiraCartaoCredito(numero: String?): String? {
        if (isEmpty(numero)) {
            return ""
        }
        numero!!
        // The Visa pattern requires exactly 16 digits. Spaces or dashes in the input make every
        // pattern fail.
        val visaPattern = "^4[0-9]{12}(?:[0-9]{3})$"
        val masterPattern = "^5[1-5][0-9]{14}$"
        val americanExpressPattern = "^3[47][0-9]{13}$"
        val dinersClubPattern = "^3(?:0[0-5]|[68][0-9])[0-9]{11}\$"
        val discoverPattern = "^6(?:011|5[0-9]{2})[0-9]{12}\$"
        val jcbPattern = "^(?:2131|1800|35\\d{3})\\d{11}\$"
        val eloPattern = "^((((636368)|(438935)|(504175)|(451416)|(636297))\\d{0,10})|((5067)|(4576)|(4011))\\d{0,12})$"
        // Patterns are tried in order, so a 16-digit number that also fits an Elo prefix such as
        // 4011 is reported as Visa. Elo is reached only when all earlier patterns fail.
        if (numero.matches(Regex(visaPattern))) {
            return "Visa"
        } else if (numero.matches(Regex(masterPattern))) {
            return "MasterCard"
        } else if (numero.matches(Regex(americanExpressPattern))) {
            return "American Express"
        } else if (numero.matches(Regex(dinersClubPattern))) {
            return "Diners Club"
        } else if (numero.matches(Regex(discoverPattern))) {
            return "Discover"
        } else if (numero.matches(Regex(jcbPattern))) {
            return "JCB"
        } else if (numero.matches(Regex(eloPattern))) {
            return "Elo"
        } else {
            return ""
        }
    }

    fun formatNumeroCartao(numero: String?): String? {

        if (numero == null) {
            return numero
        }

        val format: String = if (numero.length == 15) { // amex
            "#### ###### #####"
        } else if (numero.length > 16) {
            // Longer numbers keep the 4-digit head and 5-digit tail and widen the middle group. 19
            // digits give groups of 4, 10 and 5.
            val tamanhoMeio = numero.length - 9
            if (tamanhoMeio > 0) {
                var aux = ""
                for (i in 0 until tamanhoMeio) {
                    aux += "#"
                }
                "#### $aux #####"
            } else {
                "#### #### #### ####"
            }
        } else {
            "#### #### #### ####"
        }

        var nextNumeroIndex = 0
        var numeroFormatado = ""

        for (formataChars in format.toCharArray()) {
            // Literal mask characters are copied only while digits remain. Once they run out,
            // indexing throws and the partial text is returned, so "12345678" gives "1234 5678"
            // with no trailing space.
            if (formataChars != '#' && numero.length != nextNumeroIndex) {
                numeroFormatado += formataChars
                continue
            }
            // stops once the number runs out of digits
            try {
                numeroFormatado += numero[nextNumeroIndex]
            } catch (e: Exception) {
                return numeroFormatado
            }
            nextNumeroIndex++
        }
        return numeroFormatado
    }

    fun geraRandomUID(): String? {
        // The first ten characters of a UUID string: eight hex digits, the hyphen, then one hex
        // digit.
        return UUID.randomUUID().toString().substring(0, 10)
    }

    fun removerAcentos(str: String?): String {
        // NFD splits accented letters into a base letter plus combining marks, and the pattern
        // then drops every non-ASCII character: "ação" becomes "acao". Letters with no ASCII base
        // are removed entirely.
        val newStr = Normalizer.normalize(str, Normalizer.Form.NFD)
        val pattern = Pattern.compile("[^\\p{ASCII}]")
        return pattern.matcher(newStr).replaceAll("")
    }
}
