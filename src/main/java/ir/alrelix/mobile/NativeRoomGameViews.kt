/*
 * Builds the Android views for three room games from the JSON in a RoomGame's value: a chess
 * board, a color-matching card game, and a snakes and ladders board. Each public function reads
 * `state`, `viewerId` and `players` from game.value, builds widgets through DesignSystem helpers,
 * and appends them to the given parent. Taps go back through callbacks: chess passes squares to
 * choose, cards passes an action type and an optional card, and snakes only displays. Nothing is
 * kept between calls, so selection and busy flags come from the caller on each rebuild.
 */
package ir.alrelix.mobile

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PointF
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import ir.alrelix.mobile.model.RoomGame
import org.json.JSONObject
import kotlin.math.min

object NativeRoomGameViews {
    /**
     * Upper-case codes are white pieces and lower-case codes are black, each mapped to its chess
     * glyph.
     */
    private val pieces = mapOf(
        'K' to "♔", 'Q' to "♕", 'R' to "♖", 'B' to "♗", 'N' to "♘", 'P' to "♙",
        'k' to "♚", 'q' to "♛", 'r' to "♜", 'b' to "♝", 'n' to "♞", 'p' to "♟"
    )
    /**
     * Keyed by lower-case letter only; lookups lowercase the piece code first, so one table serves
     * both colors.
     */
    private val names = mapOf('k' to "King", 'q' to "Queen", 'r' to "Rook", 'b' to "Bishop", 'n' to "Knight", 'p' to "Pawn")
    /**
     * Colors missing from this table, such as an uncolored wild card, fall back to a dark default
     * where the table is used.
     */
    private val cardColors = mapOf("red" to 0xFF9F344A.toInt(), "yellow" to 0xFFD3B649.toInt(), "green" to 0xFF267D66.toInt(), "blue" to 0xFF4D7BEA.toInt())

    fun chess(
        context: Context,
        ui: DesignSystem,
        parent: LinearLayout,
        game: RoomGame,
        selected: String?,
        busy: Boolean,
        choose: (String, String?, Boolean) -> Unit
    ) {
        // getJSONObject and getJSONArray throw JSONException when a key is missing, so state,
        // board, legalMoves, viewerId and players must all be present.
        val state = game.value.getJSONObject("state")
        val board = state.getJSONArray("board")
        // Keyed by origin square name; each value is an array of objects with "to" and an optional
        // "promotion" flag.
        val legalMoves = state.getJSONObject("legalMoves")
        val viewerId = game.value.getString("viewerId")
        val playersArray = game.value.getJSONArray("players")
        val players = (0 until playersArray.length()).map { playersArray.getJSONObject(it) }
        // The black player sees the board from its own side.
        val flipped = players.any { it.optString("userId") == viewerId && it.optString("color") == "b" }
        // Layout direction is forced to LTR so that files keep their a-to-h order in right-to-left
        // locales.
        val scroller = HorizontalScrollView(context).apply { layoutDirection = android.util.LayoutDirection.LTR }
        val grid = ui.column().apply { layoutDirection = android.util.LayoutDirection.LTR }
        // Example: a 411 width gives 379, inside the 336..640 clamp, so cell = 379 / 8 = 47 by
        // integer division.
        val boardSide = (context.resources.configuration.screenWidthDp - 32).coerceAtLeast(336).coerceAtMost(640)
        val cell = boardSide / 8
        for (visualRank in 0 until 8) {
            val row = ui.row().apply { layoutDirection = android.util.LayoutDirection.LTR }
            for (visualFile in 0 until 8) {
                val actualIndex = visualRank * 8 + visualFile
                // Board index 0 is a8. When the board is flipped, visual cell (0,0) becomes index
                // 63, which is h1.
                val index = if (flipped) 63 - actualIndex else actualIndex
                // Example: index 12 gives file 'a'+4 = 'e' and rank 8-1 = 7, so "e7".
                val square = "${('a' + index % 8)}${8 - index / 8}"
                // opt returns null for a JSON null or an out-of-range index, and the safe cast
                // turns any non-string into null, so the cell is treated as empty.
                val piece = board.opt(index) as? String
                val code = piece?.firstOrNull()
                // These are the moves from the selected square; the list is empty when nothing is
                // selected or that square has no legalMoves entry.
                val moves = selected?.let { legalMoves.optJSONArray(it) }
                    ?.let { list -> (0 until list.length()).map { list.getJSONObject(it) } }
                    .orEmpty()
                val move = moves.firstOrNull { it.optString("to") == square }
                // White pieces get light text with a dark shadow and black pieces get dark text
                // with a light shadow, so the glyphs stay readable on both square shades.
                val view = ui.text(code?.let { pieces[it] }.orEmpty(), 30, if (code?.isUpperCase() == true) 0xFFF5F7FA.toInt() else 0xFF0F1424.toInt(), false)
                    .apply {
                        gravity = Gravity.CENTER
                        typeface = android.graphics.Typeface.DEFAULT
                        setTextColor(if (code?.isUpperCase() == true) 0xFFFAFAFA.toInt() else 0xFF080C16.toInt())
                        setShadowLayer(1f, 0f, 1f, if (code?.isUpperCase() == true) 0xFF10162A.toInt() else 0xFFDAE4E9.toInt())
                        // Unit 2 is TypedValue.COMPLEX_UNIT_SP, so the glyph shrinks from 30 down
                        // to 12 in 1-step increments to fit the cell.
                        setAutoSizeTextTypeUniformWithConfiguration(12, 30, 1, 2)
                        // Selection wins over move target, which wins over the checker pattern.
                        // The pattern uses visual coordinates, and 63-index keeps the same parity,
                        // so shading is unchanged by flipping.
                        setBackgroundColor(when {
                            square == selected -> 0xFF7FA8FF.toInt()
                            move != null -> 0xFF459B84.toInt()
                            (visualRank + visualFile) % 2 == 0 -> 0xFF9BAAB4.toInt()
                            else -> 0xFF4D6570.toInt()
                        })
                        // Produces text such as "e7 Black Pawn" or "d4 empty".
                        contentDescription = "$square ${code?.let { (if (it.isUpperCase()) "White " else "Black ") + (names[it.lowercaseChar()] ?: "") } ?: "empty"}"
                    }
                // Only squares that start a legal move, or are targets of the selected square,
                // become tappable, and none are tappable while busy.
                if (!busy && (legalMoves.has(square) || move != null)) {
                    ui.action(view, view.contentDescription.toString()) {
                        // A target tap submits the move (from, to, promotion). Any other tappable
                        // square becomes the new selection with no target. A square that is both
                        // an origin and a target is treated as a move.
                        if (move != null && selected != null) {
                            choose(selected, square, move.optBoolean("promotion"))
                        } else {
                            choose(square, null, false)
                        }
                    }
                }
                row.addView(view, ui.params(cell, cell))
            }
            ui.add(grid, row)
        }
        scroller.addView(grid)
        ui.add(parent, scroller)
    }

    fun cards(ui: DesignSystem, parent: LinearLayout, game: RoomGame, busy: Boolean, action: (String, JSONObject?) -> Unit) {
        val state = game.value.getJSONObject("state")
        val viewerId = game.value.getString("viewerId")
        // This turn flag gates every button and card below. It requires the game to be playing,
        // the viewer to be the current player, and no busy state.
        val turn = game.status == "playing" && state.optString("currentPlayerId") == viewerId && !busy
        // If topCard is absent, neither the top card nor the active color line is shown.
        state.optJSONObject("topCard")?.let { card ->
            ui.add(parent, ui.text(cardName(card), 22, 0xFFF2F5FB.toInt(), true).apply {
                gravity = Gravity.CENTER
                setPaddingRelative(ui.dp(12f), ui.dp(20f), ui.dp(12f), ui.dp(20f))
                ui.surface(this, cardColors[card.optString("color")] ?: 0xFF1B2A52.toInt(), 8, 0xFF263049.toInt())
                // Yellow backgrounds get dark text for contrast, here and for the cards in hand.
                if (card.optString("color") == "yellow") setTextColor(0xFF101626.toInt())
            })
            ui.gap(parent, 8)
            ui.add(parent, ui.text("Active color: ${state.optString("activeColor", "-")}", 13, 0xFFA3ADC4.toInt(), false))
        }
        val row = ui.row()
        listOf("draw" to "Draw", "pass" to "Pass", "call_uno" to "Last card").forEach { (type, label) ->
            row.addView(ui.command(label, false) { action(type, null) }.apply {
                // Pass is enabled only when drawnCardId is non-null; isNull is also true for a
                // missing key. Draw and the last-card call need only the turn flag.
                isEnabled = turn && (type != "pass" || !state.isNull("drawnCardId"))
            }, ui.weight())
        }
        ui.gap(parent, 12)
        ui.add(parent, row)

        // ownHand is required; an empty hand skips the whole section.
        val hand = state.getJSONArray("ownHand")
        if (hand.length() != 0) {
            ui.section(parent, "Your cards", "")
            // Two columns are used for large font scales (1.3 or more) or screens narrower than
            // 360, and three otherwise.
            val columns = if (ui.activity.resources.configuration.fontScale >= 1.3f || ui.activity.resources.configuration.screenWidthDp < 360) 2 else 3
            // Example: 7 cards in 3 columns give rows of 0..2, 3..5 and 6. Every view has weight
            // 1, so the lone last card spans the full row.
            for (start in 0 until hand.length() step columns) {
                val line = ui.row()
                for (index in start until min(start + columns, hand.length())) {
                    val card = hand.getJSONObject(index)
                    val label = cardName(card)
                    line.addView(ui.text(label, 16, if (card.optString("color") == "yellow") 0xFF101626.toInt() else 0xFFF2F5FB.toInt(), true).apply {
                        gravity = Gravity.CENTER
                        minHeight = ui.dp(84f)
                        setPaddingRelative(ui.dp(8f), ui.dp(10f), ui.dp(8f), ui.dp(10f))
                        ui.surface(this, cardColors[card.optString("color")] ?: 0xFF1B2A52.toInt(), 8, 0xFF263049.toInt())
                        // The whole card JSONObject is handed back with the "play" action.
                        ui.action(this, "Play $label") { action("play", card) }
                        isEnabled = turn
                    }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { marginEnd = ui.dp(6f) })
                }
                ui.add(parent, line)
                ui.gap(parent, 6)
            }
        }
    }

    private fun cardName(card: JSONObject): String {
        // optString returns the text "null" for a JSON null, so that value, a blank value and a
        // missing color all drop the color. Example: blue draw2 becomes "blue +2".
        val color = card.optString("color").takeIf { it != "null" && it.isNotBlank() }.orEmpty()
        val value = when (card.optString("type")) {
            "number" -> card.optInt("value").toString()
            "skip" -> "Skip"
            "reverse" -> "Reverse"
            "draw2" -> "+2"
            "wild" -> "Wild"
            "wild4" -> "Wild +4"
            else -> "Card"
        }
        return "$color $value"
    }

    fun snakes(ui: DesignSystem, parent: LinearLayout, game: RoomGame) {
        val state = game.value.getJSONObject("state")
        // The view holds on to the state and game captured here, so every redraw shows that same
        // snapshot.
        val board = object : View(ui.activity) {
            private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
            // Height is forced to equal width, so the 10x10 grid is square.
            override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
                val size = MeasureSpec.getSize(widthMeasureSpec)
                setMeasuredDimension(size, size)
            }

            // Squares run back and forth: every other row is numbered right to left.
            private fun center(position: Int, side: Float): PointF {
                // Positions are clamped to 1..100, and row 0 is drawn at the bottom.
                val zeroBased = (position - 1).coerceIn(0, 99)
                val row = zeroBased / 10
                val column = zeroBased % 10
                val displayColumn = if (row % 2 == 0) column else 9 - column
                // Example: position 15 gives zeroBased 14, row 1 and column 4. Row 1 is odd, so
                // displayColumn is 5, and the center is (5.5*side, 8.5*side).
                return PointF((displayColumn + 0.5f) * side, (9 - row + 0.5f) * side)
            }

            override fun onDraw(canvas: Canvas) {
                val side = width / 10f
                paint.textAlign = Paint.Align.CENTER
                for (position in 1..100) {
                    val point = center(position, side)
                    paint.color = if (position % 2 == 0) 0xFF223339.toInt() else 0xFF16272E.toInt()
                    canvas.drawRect(point.x - side / 2, point.y - side / 2, point.x + side / 2, point.y + side / 2, paint)
                    paint.color = 0xFFA3ADC4.toInt()
                    paint.textSize = side * 0.32f
                    canvas.drawText(position.toString(), point.x, point.y + side * 0.10f, paint)
                }
                // Keys are from-squares as strings, and non-numeric keys are skipped. A link going
                // up is drawn green and one going down is drawn red. A missing target reads as 0,
                // which center clamps to square 1.
                val links = state.getJSONObject("links")
                val keys = links.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    val from = key.toIntOrNull() ?: continue
                    val to = links.optInt(key)
                    val fromPoint = center(from, side)
                    val toPoint = center(to, side)
                    paint.color = if (to > from) 0xFF42B99A.toInt() else 0xFFE06D80.toInt()
                    paint.strokeWidth = side * 0.09f
                    canvas.drawLine(fromPoint.x, fromPoint.y, toPoint.x, toPoint.y, paint)
                }
                val players = game.value.getJSONArray("players")
                for (index in 0 until players.length()) {
                    // A position below 1, such as 0, is drawn on square 1.
                    val point = center(players.getJSONObject(index).optInt("position").coerceAtLeast(1), side)
                    // Colors cycle every four players.
                    paint.color = listOf(0xFF7FA8FF, 0xFF5CDDB0, 0xFFEFC681, 0xFFFF8090)[index % 4].toInt()
                    // Indices 0 to 3 are offset into the four quadrants of the square by a quarter
                    // cell. Later indices get larger vertical offsets because index/2 keeps
                    // growing.
                    canvas.drawCircle(point.x + (index % 2 - 0.5f) * side * 0.25f, point.y + (index / 2 - 0.5f) * side * 0.25f, side * 0.19f, paint)
                }
            }
        }.apply { contentDescription = "Snakes and Ladders board. Player positions are listed above." }
        ui.add(parent, board)
        // The last roll is shown only when the state has a lastRoll object.
        state.optJSONObject("lastRoll")?.let { ui.add(parent, ui.text("Last roll: ${it.optInt("roll")}", 14, 0xFFF2F5FB.toInt(), true)) }
    }
}
