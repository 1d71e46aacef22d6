/*
 * Provides the login, registration and feedback forms, each drawn inside FormPage, which supplies
 * a back-arrow top bar and a scrolling column with even spacing. Login and registration keep their
 * fields in remembered state and build a UserRepository from the application context and
 * MyApplication.userPreferences. They launch the request from a coroutine scope tied to the
 * screen, then either call their navigation callback on success or show the failure through
 * ResultText. The feedback form sends its fields to ApiService.submitFeedback and reports success
 * or failure through the same ResultText.
 */
package com.example.jumai.ui.screens.account

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.example.jumai.MyApplication
import com.example.jumai.data.model.FeedbackData
import com.example.jumai.data.model.FeedbackType
import com.example.jumai.data.repository.UserRepository
import com.example.jumai.network.ApiService
import com.example.jumai.ui.theme.WebColors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** 一个带返回按钮和标题的页面 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun FormPage(title: String, onNavigateBack: () -> Unit, content: @Composable () -> Unit) {
    // Scaffold padding goes first so the form starts below the top bar, then a 16dp margin, then
    // scrolling, so long forms stay reachable on small screens.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(title) },
                navigationIcon = { IconButton(onClick = onNavigateBack) { Icon(Icons.Default.ArrowBack, contentDescription = "返回") } }
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).padding(16.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) { content() }
    }
}

/** 请求的结果：成功的提示或错误信息 */
@Composable
private fun ResultText(message: String?, isError: Boolean) {
    // Draws nothing while message is null. Errors use the theme's error colour and every other
    // message uses the success green.
    message?.let { Text(it, color = if (isError) MaterialTheme.colorScheme.error else WebColors.successGreen) }
}

/**
 * 登录：用户名和密码交给 UserRepository.login，成功后回到个人中心
 */
@Composable
fun LoginScreen(onNavigateBack: () -> Unit, onNavigateToRegister: () -> Unit, onLoggedIn: () -> Unit) {
    val context = LocalContext.current
    // Remembered, so one repository built from the application context is reused across
    // recompositions of this screen.
    val repository = remember { UserRepository(context.applicationContext, MyApplication.userPreferences) }
    val scope = rememberCoroutineScope()
    var username by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    FormPage("登录", onNavigateBack) {
        OutlinedTextField(username, { username = it }, label = { Text("用户名") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(
            password, { password = it }, label = { Text("密码") }, singleLine = true,
            visualTransformation = PasswordVisualTransformation(), modifier = Modifier.fillMaxWidth()
        )
        // The username is trimmed but the password is sent as typed. A success clears any earlier
        // error before onLoggedIn runs. The button needs a non-blank username and a non-empty
        // password, so a password made only of spaces still enables it.
        Button(onClick = {
            // Navigation on success belongs to the main thread.
            scope.launch(Dispatchers.Main) {
                repository.login(username.trim(), password)
                    .onSuccess { error = null; onLoggedIn() }
                    .onFailure { error = "登录失败: ${it.message}" }
            }
        }, enabled = username.isNotBlank() && password.isNotEmpty(), modifier = Modifier.fillMaxWidth()) { Text("登录") }
        TextButton(onClick = onNavigateToRegister) { Text("没有账号？注册") }
        ResultText(error, isError = true)
    }
}

/**
 * 注册：用户名、密码和可选的推广码交给 UserRepository.register，成功后回到个人中心
 */
@Composable
fun RegisterScreen(onNavigateBack: () -> Unit, onRegistered: () -> Unit) {
    val context = LocalContext.current
    val repository = remember { UserRepository(context.applicationContext, MyApplication.userPreferences) }
    val scope = rememberCoroutineScope()
    var username by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var promoCode by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    FormPage("注册", onNavigateBack) {
        OutlinedTextField(username, { username = it }, label = { Text("用户名") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(
            password, { password = it }, label = { Text("密码") }, singleLine = true,
            visualTransformation = PasswordVisualTransformation(), modifier = Modifier.fillMaxWidth()
        )
        OutlinedTextField(promoCode, { promoCode = it }, label = { Text("推广码（选填）") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        Button(onClick = {
            // Navigation on success belongs to the main thread.
            scope.launch(Dispatchers.Main) {
                // The promo code is trimmed too, so an untouched optional field reaches register
                // as an empty string.
                repository.register(username.trim(), password, promoCode.trim())
                    .onSuccess { error = null; onRegistered() }
                    .onFailure { error = "注册失败: ${it.message}" }
            }
        }, enabled = username.isNotBlank() && password.isNotEmpty(), modifier = Modifier.fillMaxWidth()) { Text("注册") }
        ResultText(error, isError = true)
    }
}

/**
 * 反馈与建议：类型、标题、描述和联系方式交给 ApiService.submitFeedback
 */
@Composable
fun FeedbackScreen(onNavigateBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    var type by remember { mutableStateOf(FeedbackType.BUG_REPORT) }
    var title by remember { mutableStateOf("") }
    var content by remember { mutableStateOf("") }
    var contact by remember { mutableStateOf("") }
    // Holds the message text and whether it is an error. It stays null until the first submission
    // finishes, and each later result replaces it.
    var result by remember { mutableStateOf<Pair<String, Boolean>?>(null) }
    FormPage("反馈与建议", onNavigateBack) {
        Row {
            // One chip per FeedbackType entry. Selecting a chip replaces the stored type, so
            // exactly one chip is selected at any time.
            FeedbackType.entries.forEach { entry ->
                FilterChip(
                    selected = type == entry,
                    onClick = { type = entry },
                    label = { Text(entry.displayName) },
                    modifier = Modifier.padding(end = 6.dp)
                )
            }
        }
        // Extra hint text appears only for types whose description is non-null.
        type.description?.let { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant) }
        OutlinedTextField(title, { title = it }, label = { Text("标题") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(content, { content = it }, label = { Text("描述") }, minLines = 4, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(contact, { contact = it }, label = { Text("联系方式（选填）") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        // The fields are packed into FeedbackData and read back out of it, with the type sent as
        // its apiValue. The button has no enabled condition, so empty title, description or
        // contact values are sent as they are.
        Button(onClick = {
            val feedback = FeedbackData(type, title, content, contact)
            scope.launch {
                ApiService.submitFeedback(feedback.type.apiValue, feedback.title, feedback.content, feedback.contactInfo)
                    .onSuccess { result = "反馈已提交，感谢您的建议" to false }
                    .onFailure { result = "提交失败: ${it.message}" to true }
            }
        }, modifier = Modifier.fillMaxWidth()) { Text("提交反馈") }
        // Splits the pair into the message and the error flag for ResultText.
        result?.let { (message, isError) -> ResultText(message, isError) }
    }
}
