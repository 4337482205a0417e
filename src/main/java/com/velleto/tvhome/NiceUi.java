/*
 * Builds the app's popups entirely in code, with no layout files, from one palette, font and
 * rounded-card shape. Small builders (dp, round, states, button, card, label) produce the views,
 * and shell wraps a card in a dimmed, fixed-width dialog window. The input, message and listening
 * dialogs are assembled from these builders. Voice search keeps static state (pending callbacks,
 * the live recognizer and its dialog), so only one voice request is outstanding at a time. The
 * hosting activity must pass its permission and activity results to onPermission and onResult for
 * that state to resolve.
 */
package com.velleto.tvhome;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Shared look for every popup: one dark, rounded card style with accent-coloured
 * buttons that grow on TV focus, a text-input dialog, a live voice-search dialog
 * and a one-button message card.
 *
 * English/Arabic ready via {@link #en} + {@link #L}.
 */
class NiceUi {

    static final String TAG="NiceUi";

    /* ──────────  THE LANGUAGE SWITCH  ──────────
       true → English UI. Every Arabic screen string goes through L("عربي","English") below. */
    static boolean en=false;
    /**
     * The Arabic text is always the first argument and the English text the second; the static
     * flag is read on every call, so switching it changes strings built afterwards and leaves
     * existing views untouched.
     */
    static String L(String ar,String english){return en?english:ar;}

    /* ──────────  THE PALETTE (overridden by colors())  ────────── */
    static int acc=0xFFC49A45;      /* accent — buttons + inputs border */
    /**
     * The top byte is alpha, so the card body is slightly see-through; colors() keeps that alpha
     * even when it replaces the colour.
     */
    static int panel=0xF50D2E27;    /* card body */
    static int txt=0xFFE8DCC4;      /* primary text */
    /**
     * This is only the starting value; every colors() call recomputes it from the accent.
     */
    static int onAcc=0xFF06140F;    /* text sitting on the accent */

    /** Override the palette used by every popup. Empty or bad values are ignored. */
    static void colors(String accent,String panelColor,String textColor){
        // Each colour is parsed in its own try block, so one bad value leaves the other two
        // applied, and a failed parse keeps the previous colour.
        try{ if(accent!=null&&accent.length()>0) acc=parse(accent,acc);}catch(Exception ignored){}
        // Only the RGB of the supplied panel colour is kept, and alpha is forced to 0xF5 (245 of
        // 255), so a fully transparent or opaque input still gives the same slightly see-through
        // card.
        try{ if(panelColor!=null&&panelColor.length()>0){ int p=parse(panelColor,panel); panel=0xF5000000|(p&0x00FFFFFF);} }catch(Exception ignored){}
        try{ if(textColor!=null&&textColor.length()>0) txt=parse(textColor,txt);}catch(Exception ignored){}
        /* contrast text for the accent (light accents get dark text) */
        onAcc=(0.299*Color.red(acc)+0.587*Color.green(acc)+0.114*Color.blue(acc))/255.0>0.55?0xFF0B0B0B:0xFFFFFFFF;
    }
    /** "#rrggbb" / "#rgb" / "rgb(r,g,b)". */
    static int parse(String s,int fallback){
        // Parse failures (bad hex digits, a missing parenthesis, non-numeric rgb parts) throw out
        // of this method; colors() is the caller that swallows them.
        s=s.trim();
        // Only the first three comma-separated numbers inside the parentheses are used, and alpha
        // is always opaque.
        if(s.startsWith("rgb")){ String[]p=s.substring(s.indexOf('(')+1,s.indexOf(')')).split(","); return Color.rgb(Integer.parseInt(p[0].trim()),Integer.parseInt(p[1].trim()),Integer.parseInt(p[2].trim()));}
        // Short hex is widened by doubling each digit, e.g. "#c94" becomes "#cc9944", before the
        // platform parser sees it.
        if(s.startsWith("#")&&s.length()==4){ s="#"+s.charAt(1)+s.charAt(1)+s.charAt(2)+s.charAt(2)+s.charAt(3)+s.charAt(3); }
        if(s.startsWith("#")) return Color.parseColor(s);
        // Anything that is neither rgb(...) nor starts with '#' gives the fallback, with no
        // exception.
        return fallback;
    }

    /* ──────────  Font + primitives  ────────── */
    private static Typeface uiFont;
    static Typeface font(Context c,boolean bold){
        // The asset is loaded once and cached across all contexts; if loading fails the default
        // typeface is cached instead, so the asset is not retried.
        if(uiFont==null){ try{ uiFont=Typeface.createFromAsset(c.getAssets(),"f_ui.ttf"); }catch(Exception e){ uiFont=Typeface.DEFAULT; } }
        // The bold variant is derived on every call from the cached base typeface rather than
        // cached itself.
        return bold?Typeface.create(uiFont,Typeface.BOLD):uiFont;
    }
    /**
     * The converted pixel value is truncated toward zero, not rounded.
     */
    static int dp(Context c,float v){ return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,v,c.getResources().getDisplayMetrics()); }
    /**
     * Replaces the alpha byte while keeping the RGB; a is expected in 0..1, e.g. 0.85 gives
     * (int)216.75 = 216 = 0xD8.
     */
    static int alpha(int color,float a){ return (color & 0x00FFFFFF) | (((int)(a*255))<<24); }

    /**
     * A corner radius of 40dp or more on these short views gives pill-shaped ends; the stroke is
     * only added when its width is positive, so 0 means no outline.
     */
    static GradientDrawable round(Context c,int color,float rdp,float strokeDp,int strokeColor){
        GradientDrawable g=new GradientDrawable();
        g.setColor(color); g.setCornerRadius(dp(c,rdp));
        if(strokeDp>0) g.setStroke(dp(c,strokeDp),strokeColor);
        return g;
    }
    /** focused / pressed look ≠ idle look. */
    static StateListDrawable states(Context c,GradientDrawable idle,GradientDrawable hot){
        // A state list uses the first entry that matches, so the empty catch-all state must stay
        // last or it would hide the focused and pressed looks.
        StateListDrawable s=new StateListDrawable();
        s.addState(new int[]{android.R.attr.state_focused},hot);
        s.addState(new int[]{android.R.attr.state_pressed},hot);
        s.addState(new int[]{},idle);
        return s;
    }
    /** Smooth TV-focus grow, on top of the state-list colour change. */
    static void grow(View v){ v.setOnFocusChangeListener((x,has)->x.animate().scaleX(has?1.06f:1f).scaleY(has?1.06f:1f).setDuration(120).start()); }

    /**
     * Primary buttons use the accent with text in onAcc, so call colors() before building them for
     * the contrast to match; secondary buttons are a faint white glass.
     */
    static TextView button(Context c,String text,boolean primary){
        TextView b=new TextView(c);
        b.setText(text); b.setTextSize(19); b.setTypeface(font(c,true)); b.setGravity(Gravity.CENTER);
        b.setFocusable(true); b.setClickable(true);
        b.setPadding(dp(c,30),dp(c,12),dp(c,30),dp(c,12));
        b.setMinWidth(dp(c,130));
        if(primary){ b.setTextColor(onAcc);
            // The idle accent sits at 85% alpha with no outline, and the focused or pressed look
            // is the full accent with a 3dp white outline.
            b.setBackground(states(c,round(c,alpha(acc,0.85f),40,0,0),round(c,acc,40,3,0xFFFFFFFF)));
        }else{  b.setTextColor(txt);
            b.setBackground(states(c,round(c,0x14FFFFFF,40,1.5f,0x33FFFFFF),round(c,0x33FFFFFF,40,3,0xFFFFFFFF)));
        }
        grow(b); return b;
    }

    /* ──────────  Shell: a floating card, ONE position + size for everything ──────────
       topAnchor=true → docked at the TOP (so the keyboard below it can't cover it). */
    static Dialog shell(Activity act,View card,boolean topAnchor){
        Dialog d=new Dialog(act); d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The card is wrapped in a FrameLayout so it keeps its own padding and background inside
        // the dialog content.
        FrameLayout wrap=new FrameLayout(act); wrap.addView(card); d.setContentView(wrap);
        Window w=d.getWindow(); if(w!=null){
            w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            DisplayMetrics dm=act.getResources().getDisplayMetrics();
            int cap=dp(act,780);
            // The width is 62% of the screen, capped at 780dp; on a 1920px-wide screen at density
            // 2 that is min(1190, 1560) = 1190px, and the height follows the content.
            w.setLayout(Math.min((int)(dm.widthPixels*0.62f),cap),ViewGroup.LayoutParams.WRAP_CONTENT);
            WindowManager.LayoutParams lp=w.getAttributes();
            lp.gravity=topAnchor?Gravity.TOP|Gravity.CENTER_HORIZONTAL:Gravity.CENTER;
            // The y offset is only applied for the top-docked variant, 36dp below the top edge.
            lp.y=topAnchor?dp(act,36):0;
            // Attributes are written back before adding the dim flag so the 0.60 dim amount is in
            // place when dimming starts.
            lp.dimAmount=0.60f; w.setAttributes(lp);
            w.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            w.setWindowAnimations(android.R.style.Animation_Dialog);   /* smooth TV open/close */
        }
        return d;
    }

    /** The one card every popup shares: an accent outline + tinted body. */
    static LinearLayout card(Context c){
        LinearLayout l=new LinearLayout(c); l.setOrientation(LinearLayout.VERTICAL);
        /* layout direction follows the app language: Arabic rtl, English ltr */
        l.setLayoutDirection(en?View.LAYOUT_DIRECTION_LTR:View.LAYOUT_DIRECTION_RTL);
        l.setPadding(dp(c,30),dp(c,24),dp(c,30),dp(c,24));
        // The card outline is the accent at 45% alpha (0.45·255 → 114), around the panel colour.
        l.setBackground(round(c,panel,26,1.5f,alpha(acc,0.45f)));
        l.setElevation(dp(c,18));
        return l;
    }
    /* text direction follows the app language, not the device language */
    static TextView label(Context c,String s,float size,int color,boolean bold){
        TextView t=new TextView(c); t.setText(s); t.setTextSize(size); t.setTextColor(color);
        t.setTypeface(font(c,bold)); t.setGravity(Gravity.START);
        // START gravity combined with a forced text direction puts text on the right in Arabic
        // mode and on the left in English mode.
        t.setTextDirection(en?View.TEXT_DIRECTION_LTR:View.TEXT_DIRECTION_RTL); return t;
    }

    /* ══════════════════════════  TEXT INPUT  ══════════════════════════ */

    interface Done { void text(String value); }

    /**
     * A pretty text input docked at the top. `save` runs once with the typed value
     * when the user presses Save or the keyboard's action key.
     */
    static Dialog input(Activity act,String title,String initial,int inputType,String saveBtn,Done save,Runnable onDismiss,boolean showMic){
        // Returns the shown dialog; save runs at most once, and onDismiss runs after every close,
        // whether through Save, Cancel or back.
        LinearLayout card=card(act);
        /* title with the accent spine */
        LinearLayout head=new LinearLayout(act); head.setOrientation(LinearLayout.HORIZONTAL); head.setGravity(Gravity.CENTER_VERTICAL);
        View bar=new View(act); bar.setBackground(round(act,acc,3,0,0));
        // The accent bar is a fixed 5×26dp strip placed before the title, so it sits on the
        // leading side for either direction.
        head.addView(bar,new LinearLayout.LayoutParams(dp(act,5),dp(act,26)));
        TextView tv=label(act,title==null?"":title,21,txt,true); tv.setPadding(dp(act,12),0,dp(act,12),0);
        // Zero width with weight 1 lets the title take all remaining row width.
        head.addView(tv,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));
        card.addView(head);
        /* the field row — input + optional 🎤 dictation */
        LinearLayout row=new LinearLayout(act); row.setOrientation(LinearLayout.HORIZONTAL); row.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams rlp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        rlp.topMargin=dp(act,18); card.addView(row,rlp);
        final EditText ed=new EditText(act);
        ed.setSingleLine(true); ed.setTextSize(25); ed.setTypeface(font(act,false)); ed.setIncludeFontPadding(false);
        ed.setTextColor(txt); ed.setHintTextColor(alpha(txt,0.40f));
        ed.setHint(L("اكتب هنا…","Type here…")); ed.setHighlightColor(alpha(acc,0.45f));
        /* the first strong character decides the direction, rtl when there is none */
        ed.setTextDirection(View.TEXT_DIRECTION_FIRST_STRONG_RTL); ed.setGravity(Gravity.START|Gravity.CENTER_VERTICAL);
        ed.setPadding(dp(act,20),dp(act,14),dp(act,20),dp(act,14));
        /* tinted field, accent border while focused */
        ed.setBackground(states(act,round(act,0x12FFFFFF,16,1.5f,0x26FFFFFF),round(act,0x1AFFFFFF,16,2.5f,acc)));
        // setTextCursorDrawable exists only from Android 10 (API 29); older devices keep the
        // default caret.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q){
            GradientDrawable caret=new GradientDrawable();
            caret.setColor(acc); caret.setSize(dp(act,2.5f),dp(act,30));
            ed.setTextCursorDrawable(caret);
        }
        // inputType codes: 1 is visible-password style text, 2 is digits only, 3 is URI text, and
        // any other value is plain text without suggestions.
        switch(inputType){ case 1: ed.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD); break;
            case 2: ed.setInputType(InputType.TYPE_CLASS_NUMBER); break;
            case 3: ed.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_URI); break;
            default: ed.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS); }
        /* no fullscreen editor on TV, keyboard shows a Done action */
        ed.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI|EditorInfo.IME_FLAG_NO_FULLSCREEN|EditorInfo.IME_ACTION_DONE);
        // The caret is placed at the end of the initial text so typing appends to it.
        ed.setText(initial==null?"":initial); ed.setSelection(ed.getText().length());
        row.addView(ed,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));
        TextView mic=null;
        // The mic button sits after the field in the same row and is a 60dp square with the same
        // focus grow as the buttons.
        if(showMic){
            mic=new TextView(act); mic.setText("🎤"); mic.setTextSize(24); mic.setGravity(Gravity.CENTER);
            mic.setFocusable(true); mic.setClickable(true);
            mic.setBackground(states(act,round(act,0x14FFFFFF,40,1.5f,0x33FFFFFF),round(act,alpha(acc,0.9f),40,3,0xFFFFFFFF)));
            grow(mic);
            LinearLayout.LayoutParams mlp=new LinearLayout.LayoutParams(dp(act,60),dp(act,60));
            mlp.setMarginStart(dp(act,12)); row.addView(mic,mlp);
        }
        /* actions: Save saves (and dismisses), Cancel ends the session */
        LinearLayout btns=new LinearLayout(act); btns.setOrientation(LinearLayout.HORIZONTAL); btns.setGravity(Gravity.START|Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams blp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        blp.topMargin=dp(act,20); card.addView(btns,blp);
        // A null saveBtn falls back to the localized "Done" label, and the hint below repeats the
        // same label.
        TextView saveButton=button(act,saveBtn!=null?saveBtn:L("تم","Done"),true);
        TextView cancelButton=button(act,L("إلغاء","Cancel"),false);
        btns.addView(saveButton);
        LinearLayout.LayoutParams clp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        clp.setMarginStart(dp(act,14)); btns.addView(cancelButton,clp);
        TextView hint=label(act,L("اكتب وبعدين اضغط «"+(saveBtn!=null?saveBtn:"تم")+"» في الكيبورد أو هنا",
                "Type, then press «"+(saveBtn!=null?saveBtn:"Done")+"» on the keyboard or here"),14,alpha(txt,0.50f),false);
        hint.setGravity(Gravity.END|Gravity.CENTER_VERTICAL);
        btns.addView(hint,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));

        // The card is docked at the top so the on-screen keyboard, which opens below it, cannot
        // cover the field.
        Dialog d=shell(act,card,true);                 /* top-docked ⇒ keyboard can't hide it */
        // A one-element array lets the lambdas share a mutable flag. It stops save from running
        // twice when the button and the keyboard action both fire, or when the action arrives as
        // separate key events.
        final boolean[] committed={false};
        // save runs before dismiss, so the caller's save logic completes before onDismiss.
        Runnable doSave=()->{ if(committed[0]) return; committed[0]=true; save.text(ed.getText().toString()); try{d.dismiss();}catch(Exception ignore){} };

        saveButton.setOnClickListener(v->doSave.run());
        // Cancel only dismisses; save is not called, but onDismiss still runs.
        cancelButton.setOnClickListener(v->d.dismiss());                 /* explicit end */
        ed.setOnEditorActionListener((et,actionId,evt)->{          /* keyboard's Done key */
            // A null event is the keyboard's own action; for hardware key events only the key-down
            // triggers, and returning true consumes both down and up.
            if(evt==null||evt.getAction()==KeyEvent.ACTION_DOWN) doSave.run(); return true; });
        // Dictation only fills the field and moves focus to Save; the user still confirms. onFail
        // is null, so a voice failure leaves the field as it was.
        if(mic!=null){ final TextView fm=mic; fm.setOnClickListener(v->voice(act,text->{ ed.setText(text); ed.setSelection(ed.getText().length()); saveButton.requestFocus(); },null)); }
        d.setOnDismissListener(dl->{
            /* hide the keyboard together with the popup */
            hideKeyboard(act,ed);
            if(onDismiss!=null) onDismiss.run(); });
        // ADJUST_NOTHING keeps the top-docked card from being pushed or resized by the keyboard,
        // and ALWAYS_VISIBLE asks for the keyboard as the window gains focus.
        Window w=d.getWindow(); if(w!=null) w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING|
            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        // The dialog must be shown before focusing the field so the field is attached to a focused
        // window.
        d.show();
        ed.requestFocus();
        /* open the keyboard once the dialog is up */
        ed.postDelayed(()->{
            InputMethodManager im=(InputMethodManager)act.getSystemService(Context.INPUT_METHOD_SERVICE);
            if(im!=null) im.showSoftInput(ed,InputMethodManager.SHOW_IMPLICIT);
        },250);
        return d;
    }

    /** Tear the keyboard down for the given view. */
    static void hideKeyboard(Context act,View v){
        // Failures here are swallowed, so hiding during teardown never throws; a view with no
        // window token simply hides nothing.
        try{ InputMethodManager im=(InputMethodManager)act.getSystemService(Context.INPUT_METHOD_SERVICE);
             if(im!=null) im.hideSoftInputFromWindow(v.getWindowToken(),0); }catch(Exception ignore){}
    }

    /* ══════════════════════════  VOICE — listen for a spoken name  ══════════════════════════ */

    static final int REQ_VOICE=77, REQ_MIC=78;
    /** callback waiting on the mic permission answer or on Google's voice screen */
    private static Done pending; private static Runnable pendingFail;
    /** the live recognizer — null when not listening */
    private static SpeechRecognizer rec;
    private static Dialog listening;   /* the open listening dialog */

    /**
     * Decides among three paths: the in-app listening dialog when a recognition service exists and
     * the mic is granted, a permission request that resumes in onPermission, or the system
     * voice-search screen that returns through onResult.
     */
    static void voice(final Activity act,Done onText,Runnable onFail){
        // Clearing first means a new request replaces the previous recognizer and listening dialog
        // instead of running beside them.
        stopListening();    /* end any earlier session first */
        boolean hasService=false;
        // An exception from the availability check counts as no service, which routes to the
        // system screen.
        try{ hasService=SpeechRecognizer.isRecognitionAvailable(act); }catch(Exception ignore){}
        Log.i(TAG,"voice: service="+hasService);
        if(hasService){
            /* ask for the mic only when voice is actually used */
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M&&act.checkSelfPermission(android.Manifest.permission.RECORD_AUDIO)!=android.content.pm.PackageManager.PERMISSION_GRANTED){
                // Callbacks are parked in the static fields until onPermission receives the answer
                // for REQ_MIC.
                pending=onText; pendingFail=onFail;
                try{ act.requestPermissions(new String[]{android.Manifest.permission.RECORD_AUDIO},REQ_MIC); }
                catch(Exception e){ Log.w(TAG,"perm",e); pending=null;pendingFail=null; googleScreen(act,onText,onFail); }
                return;
            }
            listen(act,onText,onFail); return;
        }
        /* no recognition service — fall back to Google's own listening screen */
        googleScreen(act,onText,onFail);
    }
    /** The mic permission answer — start listening, or fall through to Google's screen. */
    static boolean onPermission(Activity act,int req,int[] grants){
        // Returning false for other codes lets the activity handle its own permission requests.
        if(req!=REQ_MIC) return false;
        // The parked callbacks are taken and cleared before acting, so a repeated answer finds
        // nothing and only returns true.
        Done d=pending; Runnable f=pendingFail; pending=null;pendingFail=null;
        if(d==null) return true;
        // Only the first grant is read, since REQ_MIC asks for one permission.
        boolean ok=grants!=null&&grants.length>0&&grants[0]==android.content.pm.PackageManager.PERMISSION_GRANTED;
        // A denial still gives voice a chance through the system screen, which needs no mic
        // permission from this app.
        if(ok) listen(act,d,f); else googleScreen(act,d,f);
        return true;
    }
    /** The system voice-search screen; shows a message and runs onFail when there is none. */
    static void googleScreen(Activity act,Done onText,Runnable onFail){
        try{
            android.content.Intent ri=new android.content.Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            ri.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            // Language and preference are both set so the recognizer uses English or Egyptian
            // Arabic to match the UI flag.
            ri.putExtra(RecognizerIntent.EXTRA_LANGUAGE, en?"en-US":"ar-EG");
            ri.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, en?"en-US":"ar-EG");
            ri.putExtra(RecognizerIntent.EXTRA_PROMPT, L("اتكلم دلوقتي","Speak now"));
            ri.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS,3);
            // Throwing here sends the no-activity case through the same catch path as any other
            // failure.
            if(ri.resolveActivity(act.getPackageManager())==null) throw new Exception("no voice activity");
            // onFail is dropped at this point; once the screen has opened, a cancelled or empty
            // result ends silently in onResult.
            pending=onText; pendingFail=null;
            act.startActivityForResult(ri,REQ_VOICE);
        }catch(Exception e){
            Log.w(TAG,"voice screen",e);
            // pending is cleared so a stray REQ_VOICE result cannot deliver to a request that
            // already failed.
            pending=null;
            message(act,L("البحث بالصوت مش متاح","Voice search isn't available"),
                L("الجهاز مفيهوش خدمة التعرف على الكلام.\nتأكد إن تطبيق Google موجود ومحدّث من المتجر.",
                  "This device has no speech recognition service.\nMake sure the Google app is installed and up to date."),null);
            // onFail runs right after the message is shown, not after it is closed.
            if(onFail!=null) onFail.run();
        }
    }
    /** Result of the voice-search screen — true when the request was ours. */
    static boolean onResult(int req,int result,android.content.Intent data){
        // Returning false for other request codes lets the activity process its own results.
        if(req!=REQ_VOICE) return false;
        // pending is cleared on every REQ_VOICE result, including cancellation, so each screen
        // launch delivers at most once.
        Done d=pending; pending=null;
        java.util.ArrayList<String> r=data==null?null:data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
        // Only the first and best match is delivered. A cancelled or empty result calls nothing.
        if(d!=null&&result==Activity.RESULT_OK&&r!=null&&r.size()>0) d.text(r.get(0));
        return true;
    }
    /** Tear the listening state down — on success and BEFORE every new session. */
    static void stopListening(){
        // The recognizer is cancelled before it is destroyed, and rec is nulled even if either
        // call throws.
        try{ if(rec!=null){ rec.cancel(); rec.destroy(); } }catch(Exception ignore){} rec=null;
        // rec is already null when the dialog is dismissed, so the dialog's own dismiss listener
        // sees rec≠sr and does not touch the destroyed recognizer a second time.
        try{ Dialog l=listening; if(l!=null) l.dismiss(); }catch(Exception ignore){}
        listening=null;
    }

    /** Live listening dialog with a pulsing mic. */
    private static void listen(final Activity act,final Done onText,final Runnable onFail){
        // The listening card is centred on screen, unlike the top-docked input card, and has Try
        // again (hidden at first) and Cancel.
        LinearLayout card=card(act); card.setGravity(Gravity.CENTER_HORIZONTAL);
        TextView mic=new TextView(act); mic.setText("🎤"); mic.setTextSize(40); mic.setGravity(Gravity.CENTER);
        mic.setBackground(round(act,acc,80,0,0));
        LinearLayout.LayoutParams ml=new LinearLayout.LayoutParams(dp(act,104),dp(act,104));
        ml.gravity=Gravity.CENTER_HORIZONTAL; ml.topMargin=dp(act,6);
        card.addView(mic,ml);
        TextView msg=label(act,L("اتكلم دلوقتي…","Speak now…"),24,txt,true);
        msg.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams tlp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        tlp.topMargin=dp(act,18); card.addView(msg,tlp);
        TextView sub=label(act,L("قول اسم القناة أو الفيلم أو المسلسل","Say a channel, movie or series name"),18,alpha(txt,0.60f),false);
        sub.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams slp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        slp.topMargin=dp(act,8); card.addView(sub,slp);
        LinearLayout btns=new LinearLayout(act); btns.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams blp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        blp.topMargin=dp(act,20); card.addView(btns,blp);
        TextView retry=button(act,L("جرّب تاني","Try again"),true), cancel=button(act,L("إلغاء","Cancel"),false);
        // Try again stays hidden until onError shows it; start hides it again on every attempt.
        retry.setVisibility(View.GONE);
        btns.addView(retry); LinearLayout.LayoutParams clp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        clp.setMarginStart(dp(act,14)); btns.addView(cancel,clp);

        final Dialog d=shell(act,card,false);
        // Recorded as the current session so stopListening and a later voice() call can close it.
        listening=d;

        /* pulsing mic while listening */
        final ObjectAnimator pulse=ObjectAnimator.ofFloat(mic,"alpha",1f,0.72f);
        // Fades the mic between full and 72% opacity every 650 ms, reversing endlessly until
        // cancelled.
        pulse.setDuration(650); pulse.setRepeatMode(ObjectAnimator.REVERSE); pulse.setRepeatCount(ObjectAnimator.INFINITE);

        SpeechRecognizer sr;
        try{ sr=SpeechRecognizer.createSpeechRecognizer(act); }
        catch(Exception e){
            // If no recognizer can be created, the unshown dialog is dropped from the static state
            // and the request moves to the system screen.
            Log.w(TAG,"create",e); listening=null;
            googleScreen(act,onText,onFail); return;
        }
        rec=sr;
        android.content.Intent ri=new android.content.Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        ri.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        ri.putExtra(RecognizerIntent.EXTRA_LANGUAGE,en?"en-US":"ar-EG");
        ri.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE,en?"en-US":"ar-EG");
        // Partial results are requested so onPartialResults can echo words while the user is still
        // speaking.
        ri.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS,true);
        ri.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS,3);
        ri.putExtra("calling_package",act.getPackageName());

        // done blocks later callbacks once a result was delivered or the request was handed over;
        // tries counts attempts so a client error is only handed over on the first one.
        final boolean[] done={false}; final int[] tries={0};
        final Runnable start=new Runnable(){
            public void run(){
                // Each start, the first one and every retry, resets the texts, scale and pulse so
                // a previous error state does not linger.
                tries[0]++;
                msg.setText(L("اتكلم دلوقتي…","Speak now…"));
                sub.setText(L("قول اسم القناة أو الفيلم أو المسلسل","Say a channel, movie or series name"));
                // Focus moves to Cancel because Try again is hidden while listening.
                retry.setVisibility(View.GONE); cancel.requestFocus();
                mic.setScaleX(1f); mic.setScaleY(1f); pulse.start();
                // A throw from startListening is only logged; the dialog stays up for the user to
                // cancel.
                try{ sr.startListening(ri); }catch(Exception e){ Log.w(TAG,"start",e); }
            }
        };
        sr.setRecognitionListener(new RecognitionListener(){
            public void onReadyForSpeech(Bundle b){ msg.setText(L("سامعك… اتكلم","Listening… go ahead")); }
            public void onBeginningOfSpeech(){}
            public void onRmsChanged(float v){
                // Loudness is clamped to 0..10 and mapped to a scale of 1.0..≈1.36; a level of 7
                // gives 1 + 7/28 = 1.25.
                float s=1f+Math.max(0,Math.min(v,10))/28f;          /* mic grows with your voice */
                mic.setScaleX(s); mic.setScaleY(s);
            }
            public void onBufferReceived(byte[] b){}
            // The pulse stops once speech ends, while the recognizer works on the final text.
            public void onEndOfSpeech(){ msg.setText(L("لحظة…","One moment…")); pulse.cancel(); mic.setAlpha(1f); }
            public void onError(int e){
                Log.i(TAG,"voice error "+e); pulse.cancel(); mic.setAlpha(1f); mic.setScaleX(1f); mic.setScaleY(1f);
                // The visual reset above still runs after a result or handover, but nothing else
                // changes.
                if(done[0]) return;
                /* no mic permission, or a client error on the first try: hand over to Google's screen */
                if(e==SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS||
                   (e==SpeechRecognizer.ERROR_CLIENT&&tries[0]<=1)){
                    // Marked done and torn down before the system screen opens, so this recognizer
                    // cannot report again.
                    done[0]=true; stopListening(); googleScreen(act,onText,onFail); return;
                }
                /* message pair by cause */
                if(e==SpeechRecognizer.ERROR_NETWORK||e==SpeechRecognizer.ERROR_NETWORK_TIMEOUT||e==SpeechRecognizer.ERROR_SERVER){
                    msg.setText(L("مفيش إنترنت كويس","Weak internet"));
                    sub.setText(L("البحث بالصوت محتاج إنترنت. جرّب تاني بعد شوية","Voice search needs internet. Try again in a moment"));
                }else if(e==SpeechRecognizer.ERROR_RECOGNIZER_BUSY){
                    msg.setText(L("الميكروفون مشغول","Microphone busy"));
                    sub.setText(L("استنى ثانية وجرّب تاني","Wait a second and try again"));
                }else{
                    msg.setText(L("مسمعتش كويس","Didn't catch that"));
                    sub.setText(L("دوس على زرار الميكروفون واتكلم قريب من الريموت","Press the mic button and speak close to the remote"));
                }
                // Restores the dimmed sub-text colour, since partial results may have set it to
                // full text colour.
                sub.setTextColor(alpha(txt,0.60f));
                // Retry takes focus so a single remote press starts the next attempt.
                retry.setVisibility(View.VISIBLE); retry.requestFocus();
            }
            public void onResults(Bundle b){
                java.util.ArrayList<String> r=b.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                // Only the first, best match is used, and a blank one counts as no match.
                if(r!=null&&r.size()>0&&r.get(0).trim().length()>0){
                    done[0]=true; String t=r.get(0).trim();
                    sub.setText("«"+t+"»");              /* show what it heard */
                    // The session is torn down before the callback, so the callback may start
                    // another voice request without clashing with this one.
                    stopListening();                     /* tears down dialog + mic session */
                    onText.text(t);
                }else onError(SpeechRecognizer.ERROR_NO_MATCH);
            }
            public void onPartialResults(Bundle b){       /* show live what it's hearing */
                java.util.ArrayList<String> r=b.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                // Partial text is shown untrimmed in full text colour; the error path puts the
                // dimmed colour back.
                if(r!=null&&r.size()>0&&r.get(0).trim().length()>0){ sub.setText("«"+r.get(0)+"»"); sub.setTextColor(txt); }
            }
            public void onEvent(int t,Bundle b){}
        });

        retry.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){
            // The previous attempt is cancelled before starting again, since a recognizer allows
            // only one listening session at a time.
            try{ sr.cancel(); }catch(Exception ignore){}     /* release before re-listening */
            start.run(); }});
        cancel.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){ d.dismiss(); }});
        d.setOnDismissListener(new DialogInterface.OnDismissListener(){ public void onDismiss(DialogInterface di){
            pulse.cancel();
            // A newer session may already have replaced listening, so only this dialog's own
            // reference is cleared.
            if(listening==d) listening=null; /* only if it's still ours */
            // The recognizer is released only if it is still the current one, so dismissing an old
            // dialog cannot destroy a newer session's recognizer.
            if(rec==sr){ try{ sr.cancel(); sr.destroy(); }catch(Exception ignore){} rec=null; } /* release the mic now */
        }});
        d.show();
        // Listening starts only after the dialog is shown, so the first recognizer callbacks
        // update visible views.
        start.run();
    }

    /* ══════════════════════════  MESSAGE  ══════════════════════════ */

    /** A pretty one-button card for info / errors / confirmations. */
    static void message(Activity act,String title,String body,Runnable onOk){
        LinearLayout card=card(act);
        // Title and body use the label direction rules, so they line up with the app language.
        card.addView(label(act,title,22,txt,true));
        TextView b=label(act,body,18,alpha(txt,0.75f),false);
        LinearLayout.LayoutParams tlp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        tlp.topMargin=dp(act,10); card.addView(b,tlp);
        TextView ok=button(act,L("تمام","OK"),true);
        LinearLayout.LayoutParams olp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        olp.topMargin=dp(act,20); card.addView(ok,olp);
        final Dialog d=shell(act,card,false);
        ok.setOnClickListener(v->d.dismiss());
        // onOk runs on any dismissal, including the back key, not only the OK button.
        if(onOk!=null) d.setOnDismissListener(dl->onOk.run());
        d.show();
        // OK is focused after show so the remote's centre key closes the card right away.
        ok.requestFocus();
    }
}
