/*
 * Drives the phone-number login screen. A user with a stored token is sent straight to the main
 * screen. Otherwise the typed number is checked, agreement to the terms is confirmed, and a
 * verification code is requested through the view model. The buttons' selected state serves as
 * their ready flag: the phone field's watcher selects the get-code button, and the agreement icon
 * toggles on each tap. Codes are requested only through getCode, and the code-entry screen opens
 * only when the view model's codeResult emits true.
 */
package com.sellelix.aijian.ui.login.activity

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.text.Editable
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView
import com.mq.kiddo.common.dialog.BaseDialog
import com.mq.kiddo.common.dialog.CustomDialog
import com.mq.kiddo.common.dialog.ViewConvertListener
import com.mq.kiddo.common.dialog.ViewHolder
import com.sellelix.aijian.MainActivity
import com.sellelix.aijian.R
import com.sellelix.aijian.base.BaseVMActivity
import com.sellelix.aijian.ui.WebViewActivity
import com.sellelix.aijian.ui.login.viewmodel.LoginViewModel
import com.sellelix.aijian.util.Setting
import com.sellelix.aijian.util.click
import kotlinx.android.synthetic.main.activity_login.*

class LoginActivity : BaseVMActivity<LoginViewModel>() {
    companion object {
        @JvmStatic
        fun start(context: Context) {
            val starter = Intent(context, LoginActivity::class.java)
            context.startActivity(starter)
        }
    }
    override fun isTransparentBar(): Boolean {
        return true
    }

    override fun layoutRes(): Int {
        return R.layout.activity_login
    }

    override fun viewModelClass(): Class<LoginViewModel> {
        return LoginViewModel::class.java
    }

    override fun setContentView(layoutResID: Int) {
        super.setContentView(layoutResID)
    }
    override fun initView() {
        super.initView()
        // A non-empty saved token counts as already logged in, so the screen opens MainActivity
        // and finishes itself.
        if(Setting.token.isNotEmpty())
        {
            startActivity(Intent(this,MainActivity::class.java))
            finish()
        }
        // The phone field is read when the result arrives, so the "mobile" extra holds whatever
        // the field contains at that moment, trimmed.
        mViewModel.codeResult.observe(this){
            if(it){
                startActivity(Intent(this,CodeActivity::class.java).putExtra("mobile",et_phone.text.toString().trim()))
            }

        }
        //输入手机号后显示清除按钮，满11位时获取验证码按钮可点
        et_phone.addTextChangedListener(object :TextWatcher{
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            // An 11-character entry such as "13800000000" selects btn_get, while 10 or 12
            // characters deselect it. A null s gives a null length, so the clear icon shows and
            // the button is deselected.
            override fun afterTextChanged(s: Editable?) {
               if(s?.toString()?.length==0){
                   iv_clear.visibility= View.GONE
               }else{
                   iv_clear.visibility= View.VISIBLE
               }
               btn_get.isSelected=s?.toString()?.length==11
            }
        })
        iv_clear.click {
            et_phone.setText("")
        }
        iv_agree_rules.click {
            iv_agree_rules.isSelected=!iv_agree_rules.isSelected
        }
        tv_yonghu.click {
            WebViewActivity.start(this,"https://oss.docs-host.example/aijian/%E7%88%B1%E5%89%AA%E7%94%A8%E6%88%B7%E5%8D%8F%E8%AE%AE%202.1.html","用户协议")
        }
        tv_yinsi.click {
            WebViewActivity.start(this,"https://oss.docs-host.example/aijian/%E7%88%B1%E5%89%AA%E9%9A%90%E7%A7%81%E6%94%BF%E7%AD%96%2B2.1.html","隐私政策")
        }
        btn_get.click {
            // Taps are ignored until the number has exactly 11 characters.
            if(!btn_get.isSelected)return@click
            // If the agreement is not ticked, a dialog asks for consent first. Confirming ticks
            // the box and sends the code in one step.
            if(!iv_agree_rules.isSelected){
                CustomDialog.init()
                    .setLayoutId(R.layout.dialog_login_agree)
                    .setConvertListener(object :ViewConvertListener{
                        override fun convertView(holder: ViewHolder?, dialog: BaseDialog?) {
                            val textView=holder?.getView<TextView>(R.id.tv_content)
                            val spannablestring = SpannableString(
                                "已阅读并同意《用户协议》和《隐私政策》，运营商将对你提供的手机号进行验证"
                            )
                            // Each span opens its document in WebViewActivity and is drawn bold
                            // and blue, without an underline.
                            val span1=object : ClickableSpan(){
                                override fun onClick(widget: View) {
                                    WebViewActivity.start(this@LoginActivity,"https://oss.docs-host.example/aijian/%E7%88%B1%E5%89%AA%E7%94%A8%E6%88%B7%E5%8D%8F%E8%AE%AE%202.1.html","用户协议")
                                }

                                override fun updateDrawState(ds: TextPaint) {
                                    super.updateDrawState(ds)
                                    ds.isUnderlineText=false
                                    ds.setTypeface(Typeface.DEFAULT_BOLD)
                                    ds.color=Color.parseColor("#3F4CF6")
                                }
                            }
                            val span2=object : ClickableSpan(){
                                override fun onClick(widget: View) {
                                    WebViewActivity.start(this@LoginActivity,"https://oss.docs-host.example/aijian/%E7%88%B1%E5%89%AA%E9%9A%90%E7%A7%81%E6%94%BF%E7%AD%96%2B2.1.html","隐私政策")
                                }

                                override fun updateDrawState(ds: TextPaint) {
                                    super.updateDrawState(ds)
                                    ds.isUnderlineText=false
                                    ds.setTypeface(Typeface.DEFAULT_BOLD)
                                    ds.color=Color.parseColor("#3F4CF6")
                                }
                            }
                            // Offsets are character indices with an exclusive end. 6 to 12 covers
                            // "《用户协议》" including its brackets, and 13 to 19 covers "《隐私政策》". Any
                            // change to the sentence means recounting both ranges.
                            spannablestring.setSpan(span1, 6, 12, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                            spannablestring.setSpan(span2, 13, 19, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                            // The pressed-span highlight is set to white. LinkMovementMethod is
                            // what makes the spans respond to taps at all.
                            textView?.setHighlightColor(Color.WHITE)
                            textView?.movementMethod= LinkMovementMethod.getInstance()
                            textView?.text=spannablestring
                            holder?.setOnClickListener(R.id.btn_ok){
                                iv_agree_rules.isSelected=true
                                dialog?.dismiss()
                                getCode()
                            }
                            // Declining only closes the dialog; the agreement stays unticked and
                            // no code is sent.
                            holder?.setOnClickListener(R.id.btn_no){
                                dialog?.dismiss()
                            }
                        }
                    })
                    .show(supportFragmentManager)
                return@click
            }
            getCode()

        }
    }

    private fun getCode() {
        // Builds the request from the trimmed phone text plus a fixed operatorType of 2 and hands
        // it to the view model, whose codeResult then drives the move to CodeActivity.
        val params = mutableMapOf<String, Any>()
        params["mobile"] = et_phone?.text.toString().trim()
        params["operatorType"] = 2
        mViewModel.sendCode(params)
    }
}
