/*
 * Draws an animated full-screen loading splash in Jetpack Compose; it takes only an optional
 * modifier and offers no completion callback. A single infinite transition drives every moving
 * value, and each layer reads only the values it needs. The layers are a rotating hexagon grid,
 * drifting particles, three expanding rings, a breathing logo with rings, shimmer and scan lines,
 * and a looping progress bar with pulsing dots. All layers stack in one centred Box, so later
 * children paint over earlier ones. The private drawHexagon helper and the Particle class serve
 * only the grid and particle layers.
 */
package com.example.jumai.ui.screens

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.jumai.R
import kotlin.math.cos
import kotlin.math.sin
import kotlin.random.Random

/**
 * The caller's modifier is applied only to the root Box, ahead of fillMaxSize and the gradient
 * background. No parameter sets text, duration or progress, so every value shown is either fixed
 * here or animated here.
 */
@Composable
fun SplashScreen(modifier: Modifier = Modifier) {
    // This one transition owns every looping animation, including the three dot alphas created
    // inside the Row further down. Each animateFloat keeps its own duration, delay and repeat
    // mode, and all of them start together and run side by side rather than in sequence.
    val infiniteTransition = rememberInfiniteTransition(label = "splash_animation")
    
    // 一、震撼视觉特效系统
    
    // Matrix级科技感背景网格
    val gridRotation by infiniteTransition.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(
            animation = tween(20000, easing = LinearEasing),
            repeatMode = RepeatMode.Restart
        ),
        label = "grid_rotation"
    )
    
    // 动态粒子系统偏移
    val particleOffset by infiniteTransition.animateFloat(
        initialValue = 0f,
        targetValue = 1000f,
        animationSpec = infiniteRepeatable(
            animation = tween(8000, easing = LinearEasing),
            repeatMode = RepeatMode.Restart
        ),
        label = "particle_offset"
    )
    
    // 二、电影级引导流程动画
    
    // 声波扩散动画
    val waveScale1 by infiniteTransition.animateFloat(
        initialValue = 0.3f,
        targetValue = 1.5f,
        animationSpec = infiniteRepeatable(
            animation = tween(2000, easing = CubicBezierEasing(0.4f, 0.0f, 0.2f, 1f)),
            repeatMode = RepeatMode.Restart
        ),
        label = "wave_scale_1"
    )
    
    // The second ring copies the first ring's 0.3 to 1.5 scale and easing but adds a 400 ms delay
    // inside the tween. The delay belongs to the tween, so it repeats on every cycle: the ring
    // waits at its smallest scale, and its cycle is 2.4 s against the first ring's 2 s.
    val waveScale2 by infiniteTransition.animateFloat(
        initialValue = 0.3f,
        targetValue = 1.5f,
        animationSpec = infiniteRepeatable(
            animation = tween(2000, delayMillis = 400, easing = CubicBezierEasing(0.4f, 0.0f, 0.2f, 1f)),
            repeatMode = RepeatMode.Restart
        ),
        label = "wave_scale_2"
    )
    
    // With an 800 ms delay the third ring's cycle is 2.8 s. The three rings therefore drift apart
    // from their initial stagger and restart together again only every 84 s, the least common
    // multiple of 2000, 2400 and 2800 ms.
    val waveScale3 by infiniteTransition.animateFloat(
        initialValue = 0.3f,
        targetValue = 1.5f,
        animationSpec = infiniteRepeatable(
            animation = tween(2000, delayMillis = 800, easing = CubicBezierEasing(0.4f, 0.0f, 0.2f, 1f)),
            repeatMode = RepeatMode.Restart
        ),
        label = "wave_scale_3"
    )
    
    // Logo呼吸效果
    val logoScale by infiniteTransition.animateFloat(
        initialValue = 0.9f,
        targetValue = 1.05f,
        animationSpec = infiniteRepeatable(
            animation = tween(2000, easing = CubicBezierEasing(0.4f, 0.0f, 0.2f, 1f)),
            repeatMode = RepeatMode.Reverse
        ),
        label = "logo_scale"
    )
    
    // 全息投影旋转
    val logoRotation by infiniteTransition.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(
            animation = tween(8000, easing = LinearEasing),
            repeatMode = RepeatMode.Restart
        ),
        label = "logo_rotation"
    )
    
    // 全息透明度
    val hologramAlpha by infiniteTransition.animateFloat(
        initialValue = 0.3f,
        targetValue = 0.8f,
        animationSpec = infiniteRepeatable(
            animation = tween(1500, easing = CubicBezierEasing(0.4f, 0.0f, 0.2f, 1f)),
            repeatMode = RepeatMode.Reverse
        ),
        label = "hologram_alpha"
    )
    
    // 使用现代化加载进度动画
    val progressValue by infiniteTransition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(2500, easing = CubicBezierEasing(0.4f, 0.0f, 0.2f, 1f)),
            repeatMode = RepeatMode.Restart
        ),
        label = "progress"
    )
    
    // 光泽动画
    val shimmerOffset by infiniteTransition.animateFloat(
        initialValue = -400f,
        targetValue = 400f,
        animationSpec = infiniteRepeatable(
            animation = tween(2000, easing = LinearEasing),
            repeatMode = RepeatMode.Restart
        ),
        label = "shimmer_offset"
    )
    
    // 生成粒子
    val particles = remember {
        // remember keeps these 50 random particles fixed across recompositions, so they move only
        // by the animated offset. A fresh set is drawn only when the screen enters composition
        // again.
        List(50) {
            // The arguments, in order, are: start x and start y, each in [-500, 500) px from the
            // centre; radius in [1, 4) px; speed in [0.3, 0.8); and heading in [0, 360) degrees.
            Particle(
                Random.nextFloat() * 1000f - 500f,
                Random.nextFloat() * 1000f - 500f,
                Random.nextFloat() * 3f + 1f,
                Random.nextFloat() * 0.5f + 0.3f,
                Random.nextFloat() * 360f
            )
        }
    }
    
    // Matrix级科技感背景
    val backgroundGradient = Brush.radialGradient(
        colors = listOf(
            Color(0xFF1A1A2E),
            Color(0xFF16213E),
            Color(0xFF0F3460),
            Color(0xFF0A1929)
        ),
        radius = 1200f
    )
    
    // Children draw in declaration order, stacking bottom to top as grid, particles, rings, logo
    // group, text column and version line. The radial background has a 1200 px radius and, with no
    // centre given, is centred on this Box.
    Box(
        modifier = modifier.fillMaxSize().background(backgroundGradient),
        contentAlignment = Alignment.Center
    ) {
        // 背景网格图案
        Canvas(
            modifier = Modifier
                .fillMaxSize()
                .alpha(0.15f)
                .rotate(gridRotation * 0.1f)
        ) {
            // The cell size follows screen density; for example, 60 dp is 180 px at density 3.
            val gridSize = 60.dp.toPx()
            // Two extra rows and columns, plus loops that start at -1, place hexagons past every
            // edge. The canvas rotation of gridRotation × 0.1, which is 0 to 36 degrees per 20 s
            // cycle, can swing those hexagons into view.
            val rows = (size.height / gridSize).toInt() + 2
            val cols = (size.width / gridSize).toInt() + 2
            
            for (row in -1..rows) {
                for (col in -1..cols) {
                    // Columns sit 1.5 cells apart and rows 0.866 cells apart, and odd columns
                    // shift down half a row. For a 60 px cell that gives 90 px between columns,
                    // 51.96 px between rows and a 25.98 px shift.
                    val x = col * gridSize * 1.5f
                    // In Kotlin, -1 % 2 is -1 rather than 0, so column -1 counts as odd and gets
                    // the same shift as columns 1, 3 and so on.
                    val y = row * gridSize * 0.866f + if (col % 2 == 0) 0f else gridSize * 0.433f
                    
                    // Each outline has a radius of 0.4 cells, which is 24 px for a 60 px cell. Its
                    // 1.5 px stroke is in raw pixels and does not scale with density.
                    drawHexagon(
                        center = Offset(x, y),
                        radius = gridSize * 0.4f,
                        color = Color(0xFF00D4FF).copy(alpha = 0.3f),
                        strokeWidth = 1.5f
                    )
                }
            }
        }
        
        // 动态粒子系统
        Canvas(
            modifier = Modifier.fillMaxSize().alpha(0.6f)
        ) {
            // Particle starts are offsets from this centre, so the field gathers around the middle
            // of the screen whatever the canvas size.
            val centerX = size.width / 2
            val centerY = size.height / 2
            
            // particleOffset already stays within 0 to 1000, so progress is simply offset / 1000
            // and is the same for every particle. The alpha, (1 - progress) × 0.6, falls from 0.6
            // to 0, so each particle has faded out by the time the 8 s cycle sends it back to its
            // start.
            particles.forEach { particle ->
                val progress = (particleOffset % 1000f) / 1000f
                // Each particle moves in a straight line along its heading by speed × offset
                // pixels, which is at most 0.8 × 1000 = 800 px per cycle.
                val x = centerX + particle.x + cos(Math.toRadians(particle.angle.toDouble())).toFloat() * particle.speed * particleOffset
                // The draw calls below wrap positions with mod(width + 200) - 100 into [-100,
                // width + 100), a margin of 100 px beyond each edge. On a 1080 px canvas, x = 1250
                // maps to 1150, just past the right edge; x = -30 also maps to 1250 - 100 = 1150,
                // because Float.mod with a positive divisor never returns a negative value. The
                // second circle is a glow at 1.5 × the radius and one third of the alpha.
                val y = centerY + particle.y + sin(Math.toRadians(particle.angle.toDouble())).toFloat() * particle.speed * particleOffset
                
                // 粒子光效
                drawCircle(
                    color = Color(0xFF00D4FF).copy(alpha = (1f - progress) * 0.6f),
                    radius = particle.radius,
                    center = Offset(x.mod(size.width + 200f) - 100f, y.mod(size.height + 200f) - 100f)
                )
                
                // 粒子发光效果
                drawCircle(
                    color = Color(0xFF0096C7).copy(alpha = (1f - progress) * 0.2f),
                    radius = particle.radius * 1.5f,
                    center = Offset(x.mod(size.width + 200f) - 100f, y.mod(size.height + 200f) - 100f)
                )
            }
        }
        
        // 声波扩散动画
        Canvas(
            modifier = Modifier.fillMaxSize()
        ) {
            val centerX = size.width / 2f
            val centerY = size.height / 2f
            // Ring radius is scale × 200 dp, so the 0.3 to 1.5 scale spans 60 dp to 300 dp.
            val maxRadius = 200.dp.toPx()
            
            // The alpha, (1 - scale / 1.5) × 0.4, reaches exactly 0 at the largest scale. It is
            // 0.32 at scale 0.3, 0.16 at 0.9 and 0 at 1.5.
            drawCircle(
                color = Color(0xFF00D4FF).copy(alpha = (1f - waveScale1 / 1.5f) * 0.4f),
                radius = waveScale1 * maxRadius,
                center = Offset(centerX, centerY),
                style = Stroke(3.dp.toPx())
            )
            
            // This ring follows the same fade rule with a 0.3 factor, peaking at 0.24, and uses a
            // thinner 2.5 dp stroke.
            drawCircle(
                color = Color(0xFF0096C7).copy(alpha = (1f - waveScale2 / 1.5f) * 0.3f),
                radius = waveScale2 * maxRadius,
                center = Offset(centerX, centerY),
                style = Stroke(2.5f.dp.toPx())
            )
            
            // This ring uses a 0.2 factor, peaking at 0.16, and a 2 dp stroke, making it the
            // faintest and thinnest of the three.
            drawCircle(
                color = Color(0xFF48CAE4).copy(alpha = (1f - waveScale3 / 1.5f) * 0.2f),
                radius = waveScale3 * maxRadius,
                center = Offset(centerX, centerY),
                style = Stroke(2.dp.toPx())
            )
        }
        
        // Logo 动画
        Box(
            modifier = Modifier.size(180.dp).scale(logoScale),
            contentAlignment = Alignment.Center
        ) {
            // 全息投影光圈
            Box(
                modifier = Modifier
                    .size(140.dp)
                    .blur(20.dp)
                    .background(
                        brush = Brush.radialGradient(
                            colors = listOf(
                                Color(0xFF00D4FF).copy(alpha = hologramAlpha * 0.4f),
                                Color.Transparent
                            )
                        ),
                        shape = CircleShape
                    )
            )
            
            // 旋转科技环
            Canvas(
                modifier = Modifier
                    .size(120.dp)
                    .rotate(logoRotation)
            ) {
                val radius = size.minDimension / 2
                // drawArc is called without topLeft or size, so each arc spans the whole 120 dp
                // canvas. That canvas rotates through a full turn every 8 s.
                val strokeWidth = 3.dp.toPx()
                
                for (i in 0..3) {
                    // Arcs start at 45, 135, 225 and 315 degrees and each sweeps 45 degrees,
                    // leaving four equal gaps. The pattern repeats every 90 degrees, so the jump
                    // from 360 back to 0 looks continuous.
                    val startAngle = i * 90f + 45f
                    drawArc(
                        color = Color(0xFF00D4FF).copy(alpha = 0.8f),
                        startAngle = startAngle,
                        sweepAngle = 45f,
                        useCenter = false,
                        style = Stroke(
                            width = strokeWidth,
                            cap = StrokeCap.Round
                        )
                    )
                }
            }
            
            // Logo容器
            Box(
                modifier = Modifier
                    .size(120.dp)
                    .clip(RoundedCornerShape(28.dp))
                    .background(
                        brush = Brush.linearGradient(
                            colors = listOf(
                                Color(0xFF00D4FF).copy(alpha = 0.2f),
                                Color(0xFF0096C7).copy(alpha = 0.15f),
                                Color(0xFF023E8A).copy(alpha = 0.1f)
                            )
                        ),
                        shape = RoundedCornerShape(28.dp)
                    )
                    .drawBehind {
                        // The gradient runs diagonally from (offset, offset) to (offset + 200,
                        // offset + 200) px, transparent at both ends with a 0.2 white peak in the
                        // middle. As offset moves from -400 to 400, the peak travels from (-300,
                        // -300) to (500, 500) over 2 s. Beyond the ends, the default clamp mode
                        // repeats the transparent end colours.
                        val shimmerGradient = Brush.linearGradient(
                            colors = listOf(
                                Color.Transparent,
                                Color.White.copy(alpha = 0.2f),
                                Color.Transparent
                            ),
                            start = Offset(shimmerOffset, shimmerOffset),
                            end = Offset(shimmerOffset + 200f, shimmerOffset + 200f)
                        )
                        // drawRect without a size fills the whole box. drawBehind paints it under
                        // the Image, and the earlier clip confines it to the 28 dp rounded shape.
                        drawRect(brush = shimmerGradient)
                    },
                contentAlignment = Alignment.Center
            ) {
                // The 110 dp image inside the 120 dp box leaves a 5 dp margin on each side, and
                // ContentScale.Fit keeps the image's aspect ratio.
                Image(
                    painter = painterResource(id = R.drawable.splash_logo),
                    contentDescription = "聚麦音效助手",
                    modifier = Modifier.size(110.dp).alpha(0.95f),
                    contentScale = ContentScale.Fit
                )
            }
            
            // 全息扫描线效果
            Canvas(
                modifier = Modifier
                    .size(120.dp)
                    .alpha(hologramAlpha * 0.4f)
            ) {
                // The lines are spaced height / 25 apart, 4.8 dp on the 120 dp canvas. The first
                // sits at the top edge and the last at 24 × 4.8 = 115.2 dp, so none lands on the
                // bottom edge. The canvas alpha, hologramAlpha × 0.4 (0.12 to 0.32), multiplies
                // each line's own 0.15.
                val scanLineCount = 25
                val lineHeight = size.height / scanLineCount
                for (i in 0 until scanLineCount) {
                    drawLine(
                        color = Color(0xFF00D4FF).copy(alpha = 0.15f),
                        start = Offset(0f, i * lineHeight),
                        end = Offset(size.width, i * lineHeight),
                        strokeWidth = 1f
                    )
                }
            }
            
            // 外层光环
            Canvas(
                modifier = Modifier
                    .size(160.dp)
                    .rotate(-logoRotation * 0.5f)
            ) {
                // This canvas turns the opposite way at half speed, from 0 to -180 degrees every 8
                // s. The dots and octagon repeat every 45 degrees, so the reset from -180 to 0
                // looks continuous. haloRadius is 80 dp here, placing the dot centres on the
                // canvas edge.
                val haloRadius = size.minDimension / 2
                for (i in 0..7) {
                    // Eight dots sit at 45 degree steps. Zero degrees points right of centre, and
                    // because y grows downward, 90 degrees points straight below.
                    val angle = i * 45f
                    val x = center.x + cos(Math.toRadians(angle.toDouble())).toFloat() * haloRadius
                    val y = center.y + sin(Math.toRadians(angle.toDouble())).toFloat() * haloRadius
                    
                    drawCircle(
                        color = Color(0xFF00D4FF).copy(alpha = 0.6f),
                        radius = 4.dp.toPx(),
                        center = Offset(x, y)
                    )
                }
                
                // The lines join neighbouring dots into an octagon. (i + 1) % 8 sends i = 7 back
                // to dot 0, which closes the shape.
                for (i in 0..7) {
                    val angle1 = i * 45f
                    val angle2 = ((i + 1) % 8) * 45f
                    
                    val x1 = center.x + cos(Math.toRadians(angle1.toDouble())).toFloat() * haloRadius
                    val y1 = center.y + sin(Math.toRadians(angle1.toDouble())).toFloat() * haloRadius
                    val x2 = center.x + cos(Math.toRadians(angle2.toDouble())).toFloat() * haloRadius
                    val y2 = center.y + sin(Math.toRadians(angle2.toDouble())).toFloat() * haloRadius
                    
                    drawLine(
                        color = Color(0xFF00D4FF).copy(alpha = 0.3f),
                        start = Offset(x1, y1),
                        end = Offset(x2, y2),
                        strokeWidth = 1.5f.dp.toPx()
                    )
                }
            }
        }
        
        // 品牌文案、进度条、加载文字
        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = 100.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // 品牌文案
            Text(
                text = "聚麦音效助手",
                modifier = Modifier.alpha(0.95f),
                color = Color(0xFFFFFFFF),
                fontSize = 28.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 3.sp
            )
            
            Spacer(modifier = Modifier.height(8.dp))
            
            // The subtitle sits between two 35 dp, 1 dp hairlines spaced 8 dp from it. Each
            // hairline's gradient fades to transparent at its outer end.
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The left hairline runs from transparent at its outer end to the accent colour
                // beside the text; the right hairline mirrors it.
                Box(
                    modifier = Modifier
                        .width(35.dp)
                        .height(1.dp)
                        .background(
                            brush = Brush.horizontalGradient(
                                colors = listOf(Color.Transparent, Color(0xFF00D4FF).copy(alpha = 0.6f))
                            )
                        )
                )
                
                Text(
                    text = "专业音乐特效管理工具",
                    color = Color(0xFF00D4FF).copy(alpha = 0.8f),
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Normal,
                    letterSpacing = 1.sp
                )
                
                Box(
                    modifier = Modifier
                        .width(35.dp)
                        .height(1.dp)
                        .background(
                            brush = Brush.horizontalGradient(
                                colors = listOf(Color(0xFF00D4FF).copy(alpha = 0.6f), Color.Transparent)
                            )
                        )
                )
            }
            
            Spacer(modifier = Modifier.height(32.dp))
            
            // 现代化加载进度条 - 添加发光效果
            Box(
                modifier = Modifier
                    .width(220.dp)
                    .height(6.dp)
            ) {
                // The track fills the whole 220 × 6 dp box at 0.2 alpha, behind the fill.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(
                            color = Color(0xFF00D4FF).copy(alpha = 0.2f),
                            shape = RoundedCornerShape(3.dp)
                        )
                )
                
                // Fill width is 220 × progress dp, matching the 220 dp track, so progress 0.5
                // fills 110 dp. Progress comes only from the animation, restarting at 0 every 2.5
                // s, and is not tied to any loading state.
                Box(
                    modifier = Modifier
                        .width((220f * progressValue).dp)
                        .fillMaxHeight()
                        .background(
                            brush = Brush.horizontalGradient(
                                colors = listOf(
                                    Color(0xFF00D4FF),
                                    Color(0xFF48CAE4),
                                    Color(0xFF00D4FF)
                                )
                            ),
                            shape = RoundedCornerShape(3.dp)
                        )
                )
                
                // This is a copy of the fill at the same width, drawn after it and so on top, with
                // an 8 dp blur that spreads it into a glow.
                Box(
                    modifier = Modifier
                        .width((220f * progressValue).dp)
                        .fillMaxHeight()
                        .blur(8.dp)
                        .background(
                            brush = Brush.horizontalGradient(
                                colors = listOf(
                                    Color(0xFF00D4FF).copy(alpha = 0.6f),
                                    Color(0xFF48CAE4).copy(alpha = 0.6f)
                                )
                            ),
                            shape = RoundedCornerShape(3.dp)
                        )
                )
            }
            
            Spacer(modifier = Modifier.height(20.dp))
            
            // 加载指示文字 - 添加呼吸动画
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "正在初始化",
                    color = Color(0xFF00D4FF).copy(alpha = 0.85f),
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Normal,
                    letterSpacing = 1.sp
                )
                
                // repeat(3) runs the same number of times on every composition, so the three
                // animateFloat calls keep stable positions in the transition. Dot i waits i × 200
                // ms inside its tween, and that wait is part of every leg. Legs therefore last
                // 0.8, 1.0 and 1.2 s, and the dots slide out of their initial stagger.
                repeat(3) { index ->
                    val dotAlpha by infiniteTransition.animateFloat(
                        initialValue = 0.3f,
                        targetValue = 1f,
                        animationSpec = infiniteRepeatable(
                            animation = tween(800, delayMillis = index * 200, easing = CubicBezierEasing(0.4f, 0.0f, 0.2f, 1f)),
                            repeatMode = RepeatMode.Reverse
                        ),
                        label = "dot_alpha_$index"
                    )
                    
                    // Each 5 dp dot takes its alpha directly from its own animation, pulsing
                    // between 0.3 and 1.
                    Box(
                        modifier = Modifier
                            .size(5.dp)
                            .background(
                                color = Color(0xFF00D4FF).copy(alpha = dotAlpha),
                                shape = CircleShape
                            )
                    )
                }
            }
        }
        
        // 版本信息
        Text(
            text = "© 2024 样例团队  |  版本 1.0.0",
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = 20.dp),
            color = Color(0xFF00D4FF).copy(alpha = 0.5f),
            fontSize = 10.sp,
            letterSpacing = 0.5.sp
        )
    }
}

/**
 * Strokes the outline of a regular hexagon with the given circumradius. Vertices fall at -30, 30,
 * 90 degrees and so on, so with y growing downward there is a vertex straight above and below the
 * centre and a flat side on the left and right.
 */
private fun DrawScope.drawHexagon(
    center: Offset,
    radius: Float,
    color: Color,
    strokeWidth: Float
) {
    val path = Path()
    // The range 0..6 produces seven points. i = 6 lands at 330 degrees, the same vertex as i = 0
    // at -30, so the outline returns to its start before close() seals the path.
    for (i in 0..6) {
        val angle = Math.toRadians((i * 60 - 30).toDouble())
        val x = center.x + radius * cos(angle).toFloat()
        val y = center.y + radius * sin(angle).toFloat()
        if (i == 0) {
            path.moveTo(x, y)
        } else {
            path.lineTo(x, y)
        }
    }
    path.close()
    // The path is only stroked, never filled, using the caller's width in raw pixels.
    drawPath(path, color, style = Stroke(strokeWidth))
}

/** One particle of the splash background: start offset from the centre, radius, speed and angle in degrees. */
private data class Particle(
    val x: Float,
    val y: Float,
    val radius: Float,
    val speed: Float,
    val angle: Float
)
