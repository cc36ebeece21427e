/*
 * Shows a full-screen modal prompt over the game: a dimmed backdrop with a centered rounded card
 * holding an icon badge, a title, a message, optional label/value rows and an optional action
 * button. The mode sets both the look and the behavior: FAULT switches every color to the
 * white-card fault palette and swallows all pointer input on the backdrop, while only INSUFFICIENT
 * lets back or a backdrop tap call onDismiss. BeveledActionButton draws the button as a darker
 * slab offset under a glossy face, so it looks raised. All colors come from the private palette
 * values at the top.
 */
package com.teltania.pachinko.ui.component

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// --- パレット ----------------------

private val PromptFaultBg = Color(0xFFFFFFFF)
/**
 * Same value as PromptTextMain; the fault-mode frame, label, badge and divider colors are all this
 * one tone at different alphas.
 */
private val PromptFaultFg = Color(0xFF2C2416)

private val PromptPrimary = Color(0xFFE58A21)   // ボタン面
private val PromptBase = Color(0xFFC47218)      // ボタン底面ベベル
private val PromptBorder = Color(0xFFFFB04E)   // ボタン枠
/**
 * Card fill and outline for every mode other than FAULT; the outline color is also reused for the
 * badge ring and the info divider.
 */
private val PromptDialogFace = Color(0xFFFFF6E5)
private val PromptDialogBorder = Color(0xFFFFD58C)
private val PromptBadgeBg = Color(0xFFFFE5C1)
private val PromptTextMain = Color(0xFF2C2416)
private val PromptTextSub = Color(0xFF7A6E5E)

/**
 * ゲームを止める系（フォールト・残高不足・自動停止）をフル画面で表示するダイアログ。
 * 黒背景オーバーレイでゲーム画面ごと覆い、中央に表示する。
 *
 * @param mode フォールトは警告色、それ以外は通常色
 * @param infoRows (項目名, 値) の列
 */
@Composable
fun StockPromptDialog(
    mode: StockPromptMode,
    title: String,
    message: String,
    modifier: Modifier = Modifier,
    actionLabel: String? = null,
    onAction: () -> Unit = {},
    onDismiss: () -> Unit = {},
    icon: ImageVector? = null,
    infoRows: List<Pair<String, String>> = emptyList(),
) {
    // isFault picks the palette below. canDismiss is true only for INSUFFICIENT, so in FAULT or
    // AUTO_PAUSE neither back nor a backdrop tap calls onDismiss, and the dialog stays until
    // onAction runs or the caller stops composing it.
    val isFault = mode == StockPromptMode.FAULT
    val canDismiss = mode == StockPromptMode.INSUFFICIENT

    // 戻る操作は常に捕捉し、閉じるのは残高不足のときのみ。
    BackHandler(enabled = true, onBack = { if (canDismiss) onDismiss() })

    // Each style value chooses between the two palettes. In fault mode one dark tone covers
    // everything: 0.6 alpha for the frame, 0.85 for labels, 0.15 for the badge fill and 0.4 for
    // the badge ring.
    val dialogBg = if (isFault) PromptFaultBg else PromptDialogFace
    val frameStroke = if (isFault) PromptFaultFg.copy(alpha = 0.6f) else PromptDialogBorder
    val titleColor = if (isFault) PromptFaultFg else PromptTextMain
    val messageColor = if (isFault) PromptFaultFg else PromptTextSub
    val labelColor = if (isFault) {
        PromptFaultFg.copy(alpha = 0.85f)
    } else {
        PromptTextSub
    }
    val valueColor = if (isFault) PromptFaultFg else PromptTextMain
    val badgeBg = if (isFault) PromptFaultFg.copy(alpha = 0.15f) else PromptBadgeBg
    val badgeStroke = if (isFault) PromptFaultFg.copy(alpha = 0.4f) else PromptDialogBorder
    val iconTint = if (isFault) PromptFaultFg else PromptPrimary

    // Backdrop sized to the whole available area with 45% black. In FAULT the pointerInput
    // consumes events; in INSUFFICIENT the clickable turns a tap into onDismiss.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.45f))
            // フォールト中はゲーム画面への操作をダイアログで遮断
            .then(
                if (isFault) {
                    // Keyed on Unit, so the handler coroutine starts once and is not restarted on
                    // recomposition. If isFault turns false, this branch leaves the modifier chain
                    // and the coroutine is cancelled.
                    Modifier.pointerInput(Unit) {
                        awaitPointerEventScope {
                            // The loop never exits by itself. Every change of every event is
                            // consumed until the pointer-input coroutine is cancelled.
                            while (true) {
                                awaitPointerEvent().changes.forEach { it.consume() }
                            }
                        }
                    }
                } else {
                    Modifier
                }
            )
            .clickable(enabled = canDismiss, onClick = onDismiss),
        contentAlignment = Alignment.Center,
    ) {
        // The card takes 88% of the backdrop width. The shadow comes before clip so it is drawn
        // outside the rounded clip. The border reuses the same 24dp shape so its stroke follows
        // the corners, and padding comes last so it insets the content, not the border.
        Box(
            modifier = Modifier
                .fillMaxWidth(0.88f)
                .shadow(24.dp, RoundedCornerShape(24.dp))
                .clip(RoundedCornerShape(24.dp))
                .background(dialogBg)
                .border(
                    if (isFault) 2.dp else 1.dp,
                    frameStroke,
                    RoundedCornerShape(24.dp)
                )
                .padding(horizontal = 32.dp, vertical = 36.dp),
        ) {
            // spacedBy adds 14dp between every child, including the divider and each info row.
            // Before the button the gaps add up to 14 + 6 (Spacer) + 14 = 34dp.
            Column(
                modifier = Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                // 丸アイコンバッジ（アイコン未指定かつ自動停止以外は ⚠ を円の中央に）
                Box(
                    modifier = Modifier
                        .size(76.dp)
                        .clip(CircleShape)
                        .background(badgeBg)
                        .border(1.dp, badgeStroke, CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    // An explicit icon always wins. With no icon, AUTO_PAUSE gets the Pause vector
                    // and every other mode gets null, which falls through to the emoji text.
                    // Example: FAULT with icon = null shows ⚠️ at 40sp, which iconTint does not
                    // color.
                    val glyph = icon ?: if (mode == StockPromptMode.AUTO_PAUSE) {
                        Icons.Filled.Pause
                    } else {
                        null
                    }
                    if (glyph != null) {
                        Icon(
                            imageVector = glyph,
                            contentDescription = null,
                            modifier = Modifier.size(42.dp),
                            tint = iconTint,
                        )
                    } else {
                        Text(text = "⚠️", fontSize = 40.sp)
                    }
                }

                Text(
                    text = title,
                    color = titleColor,
                    fontSize = 28.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                )
                Text(
                    text = message,
                    color = messageColor,
                    fontSize = 18.sp,
                    textAlign = TextAlign.Center,
                )

                // An empty infoRows list shows neither the divider nor any rows. Rows appear in
                // list order, and duplicate labels each get their own row.
                if (infoRows.isNotEmpty()) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(1.dp)
                            .background(
                                if (isFault) {
                                    PromptFaultFg.copy(alpha = 0.5f)
                                } else {
                                    PromptDialogBorder
                                }
                            )
                    )
                    // SpaceBetween puts the label at the left edge and the value at the right. The
                    // value's 24dp start padding keeps a minimum gap when the label is long.
                    infoRows.forEach { (label, value) ->
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(vertical = 4.dp),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(
                                text = label,
                                color = labelColor,
                                fontSize = 18.sp,
                            )
                            Text(
                                text = value,
                                color = valueColor,
                                fontSize = 18.sp,
                                fontWeight = FontWeight.Medium,
                                textAlign = TextAlign.End,
                                modifier = Modifier.padding(start = 24.dp),
                            )
                        }
                    }
                }

                // With a null actionLabel no button is shown and onAction is never called. In a
                // mode other than INSUFFICIENT, nothing inside the dialog can then close it.
                if (actionLabel != null) {
                    Spacer(Modifier.height(6.dp))
                    // Fixed 220×64dp size. BeveledActionButton needs this because its children do
                    // not give it a size of their own.
                    BeveledActionButton(
                        text = actionLabel,
                        onClick = onAction,
                        modifier = Modifier
                            .width(220.dp)
                            .height(64.dp),
                    )
                }
            }
        }
    }
}

/** 立体アクションボタン（白文字） */
@Composable
fun BeveledActionButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // One shape shared by the slab, the face, its clip and its border, so all their outlines line
    // up.
    val shape = RoundedCornerShape(16.dp)
    // Every child uses matchParentSize, which takes no part in measuring the parent, so the
    // button's size comes only from the passed modifier; without one it collapses to zero. The
    // click area is this whole box.
    Box(
        modifier = modifier.clickable(onClick = onClick),
        contentAlignment = Alignment.TopStart,
    ) {
        // 底面ベベル（沈む量）
        Box(
            modifier = Modifier
                .matchParentSize()
                .offset(y = 6.dp)
                .clip(shape)
                .background(PromptBase)
        )
        // 本体
        Box(
            modifier = Modifier
                .matchParentSize()
                .shadow(10.dp, shape, clip = false)
                .clip(shape)
                .background(PromptPrimary)
                .border(1.dp, PromptBorder, shape),
            contentAlignment = Alignment.TopStart,
        ) {
            // 上半分の光沢
            Box(
                modifier = Modifier
                    .matchParentSize()
                    .background(
                        brush = Brush.verticalGradient(
                            colors = listOf(
                                Color.White.copy(alpha = 0.3f),
                                Color.Transparent,
                            ),
                        )
                    )
            )
            // The outer boxes align TopStart, so the label gets its own full-size box to center it
            // both ways over the face.
            Box(Modifier.matchParentSize(), contentAlignment = Alignment.Center) {
                Text(
                    text = text,
                    color = Color.White,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}
