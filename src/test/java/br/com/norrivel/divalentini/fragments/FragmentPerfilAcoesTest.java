/*
 * Drives the profile tab of the tabs screen (page 4) through its menu items and buttons: password
 * change, avatar, store and group logos, and an admin acting as another user. Sessao.loga starts
 * the stub server, which supplies the user and records each uploaded image in dados.enviados under
 * a key of the form table/id-column/id; removing an image drops the key. Before each test a camera
 * app is registered and permissions are granted, so the photo picker can launch without a prompt.
 * The helpers pick a list-dialog option, act as the camera or gallery by writing a JPEG and
 * returning OK, and read an upload's size. Each flow runs in order: open the tab, wait for the
 * name, tap, choose, then deliver the result.
 */
package br.com.norrivel.divalentini.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import br.com.norrivel.divalentini.R;
import br.com.norrivel.divalentini.Sessao;
import br.com.norrivel.divalentini.activities.ActivitySelecaoUsuarioAdm;
import br.com.norrivel.divalentini.activities.ActivityTabMain;
import br.com.norrivel.divalentini.helper.Keys;
import stubws.Servidor;

/** The profile tab's actions: password, avatar, store and group logos, admin acting as another user. */
@RunWith(RobolectricTestRunner.class)
public class FragmentPerfilAcoesTest {

    /**
     * Runs before every test, so every picker flow here can resolve a camera activity.
     */
    @Before
    public void camera() throws Exception {
        // the device has a camera app, and the user already granted what the picker asks for
        shadowOf((Application) Sessao.contexto()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // Registers a camera component with an ACTION_IMAGE_CAPTURE filter in the DEFAULT
        // category. An implicit intent only resolves to an activity whose filter carries that
        // category.
        ShadowPackageManager pm = shadowOf(Sessao.contexto().getPackageManager());
        ComponentName camera = new ComponentName("com.android.camera", "com.android.camera.Camera");
        pm.addActivityIfNotPresent(camera);
        IntentFilter filtro = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        filtro.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addIntentFilterForActivity(camera, filtro);
    }

    @After
    public void para() {
        Servidor.para();
    }

    /** The tabs screen on the profile tab, once the user's name is shown. */
    private static ActivityTabMain perfil(String nome) {
        // setup() runs the full create/start/resume cycle. The tab switch to page 4 follows, and
        // the profile loads asynchronously after that.
        ActivityTabMain a = Robolectric.buildActivity(ActivityTabMain.class).setup().get();
        ((ViewPager) a.findViewById(R.id.viewPagerContainerHome)).setCurrentItem(4);
        EditText campo = a.findViewById(R.id.editTextNomePerfil);
        // The user's name appearing in the field is the sign that the profile finished loading;
        // callers pass the name the logged-in user has on the server.
        Sessao.espera(() -> nome.equals(campo.getText().toString()));
        return a;
    }

    /** Taps an option of the list dialog just shown. */
    private static void opcao(int posicao) {
        // Works only when the latest dialog is an AlertDialog built with a list, such as the photo
        // source choices; any other dialog makes the cast fail.
        ListView lista = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // No row view is passed; the position is also given as the item id.
        lista.performItemClick(null, posicao, posicao);
        // Idles the main looper so work the click handler posted, such as starting the camera or a
        // removal request, runs before the caller goes on.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** The camera app: writes a large photo where the app asked and returns OK to it. */
    private static void fotografa(Activity a) throws Exception {
        // Consumes the next activity started for a result, so each call pairs with exactly one
        // launch by the app.
        ShadowActivity.IntentForResult pedido = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, pedido.intent.getAction());
        Uri saida = pedido.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // the FileProvider URI names a file under the app's Pictures folder (file_paths "pictures"); write it there
        assertEquals("pictures", saida.getPathSegments().get(0));
        // The file is written under the app's external Pictures folder with the URI's last segment
        // as its name, so the app finds it at the path it prepared.
        try (OutputStream out = new FileOutputStream(new File(a.getExternalFilesDir(Environment.DIRECTORY_PICTURES), saida.getLastPathSegment()))) {
            // A 1200x900 photo is larger than the 500-pixel longer side the tests expect after
            // resizing, so the resize step is really exercised.
            Bitmap.createBitmap(1200, 900, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The camera returns no data Intent, because the photo sits at the EXTRA_OUTPUT location
        // the app chose.
        shadowOf(a).receiveResult(pedido.intent, Activity.RESULT_OK, null);
    }

    /** The longer side of an uploaded image. */
    private static int ladoMaior(byte[] imagem) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        // Only the dimensions are read, no pixels decoded. For an upload of 500x375 this returns
        // 500.
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(imagem, 0, imagem.length, o);
        return Math.max(o.outWidth, o.outHeight);
    }

    /** The text of the latest alert, once one with a message is shown. */
    private static String alerta() {
        // Polls until the newest dialog is a showing AlertDialog with a message view, so a list
        // dialog still open from an earlier step is not read by mistake.
        Sessao.espera(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(android.R.id.message) != null);
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Opens the change-password dialog from the menu, types the new password twice and the current
     * one, then presses OK.
     */
    private static void trocaSenha(ActivityTabMain a, String nova, String atual) {
        shadowOf(a).clickMenuItem(R.id.btn_alterar_senha);
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.editTextNovaSenha)).setText(nova);
        ((EditText) d.findViewById(R.id.editTextRepitaNovaSenha)).setText(nova);
        ((EditText) d.findViewById(R.id.editTextSuaSenha)).setText(atual);
        // Pressing the positive button starts the change; callers wait on the server or on an
        // alert for the outcome.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void changesThePasswordAndTheRememberedOne() throws Exception {
        Servidor servidor = Sessao.loga("vendedor", "vend123");
        // The remember-me switch is on and the stored password is the current one, so the tests
        // can check whether the stored copy follows a change.
        Sessao.prefs().edit().putBoolean(Keys.LOGIN.INSTANCE.getSWITCH_LEMBRAR(), true)
                .putString(Keys.LOGIN.INSTANCE.getSENHA(), "vend123").commit();
        ActivityTabMain a = perfil("Bruno Teixeira");

        trocaSenha(a, "nova4567", "vend123");

        // User 2's row on the server is updated first. The app's stored password must then become
        // the new one, with remember-me still on.
        Sessao.espera(() -> "nova4567".equals(servidor.dados.porId("usuarios", "id_usuario", 2).optString("senha")));
        Sessao.espera(() -> "nova4567".equals(Sessao.prefs().getString(Keys.LOGIN.INSTANCE.getSENHA(), "")));
    }

    @Test
    public void aRefusedPasswordChangeIsNotRemembered() throws Exception {
        Servidor servidor = Sessao.loga("vendedor", "vend123");
        Sessao.prefs().edit().putBoolean(Keys.LOGIN.INSTANCE.getSWITCH_LEMBRAR(), true)
                .putString(Keys.LOGIN.INSTANCE.getSENHA(), "vend123").commit();
        ActivityTabMain a = perfil("Bruno Teixeira");

        trocaSenha(a, "nova4567", "errada1");

        // A wrong current password shows this alert, and neither the server row nor the stored
        // password changes.
        assertEquals("A senha atual não confere.", alerta());
        assertEquals("vend123", servidor.dados.porId("usuarios", "id_usuario", 2).optString("senha"));
        assertEquals("vend123", Sessao.prefs().getString(Keys.LOGIN.INSTANCE.getSENHA(), ""));
    }

    @Test
    public void takesANewAvatarThatIsResizedAndUploadedThenRemovesIt() throws Exception {
        Servidor servidor = Sessao.loga("vendedor", "vend123");
        ActivityTabMain a = perfil("Bruno Teixeira");

        a.findViewById(R.id.btnTrocarFotoPerfil).performClick();
        // Option 0 of the photo dialog is the camera, as the ACTION_IMAGE_CAPTURE check in
        // fotografa confirms.
        opcao(0);
        fotografa(a);

        // The avatar upload is recorded under the user's table, id column and id 2.
        String chave = "usuarios/id_usuario/2";
        Sessao.espera(() -> servidor.dados.enviados.containsKey(chave));
        byte[] enviado = servidor.dados.enviados.get(chave);
        // The 1200x900 photo arrives with its longer side at 500.
        assertEquals(500, ladoMaior(enviado));
        // the JPEG end marker FF D9 is the last thing in the uploaded part
        assertEquals((byte) 0xFF, enviado[enviado.length - 2]);
        assertEquals((byte) 0xD9, enviado[enviado.length - 1]);

        a.findViewById(R.id.btnTrocarFotoPerfil).performClick();
        // Option 2 removes the image; the server then drops the recorded upload.
        opcao(2);
        Sessao.espera(() -> !servidor.dados.enviados.containsKey(chave));
        android.widget.ImageView avatar = a.findViewById(R.id.avatarUsuarioPerfil);
        // After removal the avatar falls back to the nobody drawable.
        Sessao.espera(() -> shadowOf(avatar.getDrawable()).getCreatedFromResId() == R.drawable.nobody);
    }

    @Test
    public void anAvatarPickedFromAGalleryThatGivesNoFilePathIsUploaded() throws Exception {
        // Registers a gallery that answers ACTION_PICK for content URIs, so the gallery option can
        // resolve an activity.
        ShadowPackageManager pm = shadowOf(Sessao.contexto().getPackageManager());
        ComponentName galeria = new ComponentName("com.android.gallery", "com.android.gallery.Pick");
        pm.addActivityIfNotPresent(galeria);
        IntentFilter filtro = new IntentFilter(Intent.ACTION_PICK);
        filtro.addCategory(Intent.CATEGORY_DEFAULT);
        filtro.addDataScheme("content");
        pm.addIntentFilterForActivity(galeria, filtro);
        Servidor servidor = Sessao.loga("vendedor", "vend123");
        ActivityTabMain a = perfil("Bruno Teixeira");

        a.findViewById(R.id.btnTrocarFotoPerfil).performClick();
        // Option 1 of the photo dialog is the gallery.
        opcao(1);
        ShadowActivity.IntentForResult pedido = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pedido.intent.getAction());
        // the gallery hands back a content URI whose provider answers a name and a size, but no file path
        File foto = new File(a.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "praia.jpg");
        try (OutputStream out = new FileOutputStream(foto)) {
            Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // getUriForFile throws unless a provider with this authority covers the file's folder; the
        // URI it returns has no readable file path.
        Uri escolhida = FileProvider.getUriForFile(a, "br.com.norrivel.divalentini.fileprovider", foto);
        // the provider's file descriptor can't be opened on this JDK, so its content is handed over as a stream
        shadowOf(a.getContentResolver()).registerInputStream(escolhida, new java.io.FileInputStream(foto));
        // The chosen image comes back as the result Intent's data, unlike the camera, which
        // returns none.
        shadowOf(a).receiveResult(pedido.intent, Activity.RESULT_OK, new Intent().setData(escolhida));

        Sessao.espera(() -> servidor.dados.enviados.containsKey("usuarios/id_usuario/2"));
        // The 800x600 picture is also shrunk to a longer side of 500.
        assertEquals(500, ladoMaior(servidor.dados.enviados.get("usuarios/id_usuario/2")));
    }

    @Test
    public void changesAStoreLogoThenRemovesIt() throws Exception {
        Servidor servidor = Sessao.loga("lojista", "loja123");
        ActivityTabMain a = perfil("Carla Mendes");
        android.view.ViewGroup lojas = a.findViewById(R.id.linearLayoutLojasPerfil);
        // Store rows are added after the profile loads, so the test waits for at least one before
        // tapping its button.
        Sessao.espera(() -> lojas.getChildCount() > 0);

        lojas.getChildAt(0).findViewById(R.id.btnTrocarFoto).performClick();
        opcao(0);
        fotografa(a);

        // The first store's logo is recorded under person 101.
        String chave = "pessoas/id_pessoa/101";
        Sessao.espera(() -> servidor.dados.enviados.containsKey(chave));
        assertEquals(500, ladoMaior(servidor.dados.enviados.get(chave)));

        lojas.getChildAt(0).findViewById(R.id.btnTrocarFoto).performClick();
        opcao(2);
        Sessao.espera(() -> !servidor.dados.enviados.containsKey(chave));
        android.widget.ImageView logo = lojas.getChildAt(0).findViewById(R.id.imageViewLogo);
        // Removing the logo shows the no_photo drawable in that store's row.
        Sessao.espera(() -> shadowOf(logo.getDrawable()).getCreatedFromResId() == R.drawable.no_photo);
    }

    @Test
    public void uploadsTheGroupLogo() throws Exception {
        Servidor servidor = Sessao.loga("lojista", "loja123");
        ActivityTabMain a = perfil("Carla Mendes");

        // The group logo uses a dialog with its own listaOpcoes list rather than an AlertDialog
        // list, so opcao() can't be used here.
        a.findViewById(R.id.btnTrocarLogoGrupoPerfil).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        ((ListView) d.findViewById(R.id.listaOpcoes)).performItemClick(null, 0, 0);
        // Picking the option must close the dialog before the camera is launched.
        assertFalse(d.isShowing());
        fotografa(a);

        // The group logo is recorded under grupos with id_rede_loja 101.
        Sessao.espera(() -> servidor.dados.enviados.containsKey("grupos/id_rede_loja/101"));
        assertNotNull(servidor.dados.enviados.get("grupos/id_rede_loja/101"));
    }

    @Test
    public void adminActsAsAnotherUserAndComesBack() throws Exception {
        Sessao.loga("admin", "adm123");
        ActivityTabMain a = perfil("Gustavo Nery");
        EditText nome = a.findViewById(R.id.editTextNomePerfil);

        // Acting as another user reloads the profile with that user's name and stores their id, 5,
        // as the current user.
        escolhe(a, "Fábio Lima");
        Sessao.espera(() -> "Fábio Lima".equals(nome.getText().toString()));
        assertEquals(5, Sessao.prefs().getInt(Keys.USUARIO.INSTANCE.getID_USUARIO(), -1));

        ((ViewPager) a.findViewById(R.id.viewPagerContainerHome)).setCurrentItem(4);
        // Choosing the picker's own back item returns to the admin, whose id is 6.
        escolhe(a, null);
        Sessao.espera(() -> "Gustavo Nery".equals(nome.getText().toString()));
        assertEquals(6, Sessao.prefs().getInt(Keys.USUARIO.INSTANCE.getID_USUARIO(), -1));
    }

    /** Opens the user picker from the profile menu, picks the named row (or the picker's own "back to me" item) and returns. */
    private static void escolhe(ActivityTabMain a, String nome) {
        // The same menu item id opens the picker from the profile here and, inside the picker,
        // means going back to one's own user.
        shadowOf(a).clickMenuItem(R.id.btn_change_user);
        // The picker is started for a result; the test builds it from that exact Intent so it gets
        // the same extras.
        Intent pedido = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(ActivitySelecaoUsuarioAdm.class.getName(), pedido.getComponent().getClassName());
        ActivitySelecaoUsuarioAdm s = Robolectric.buildActivity(ActivitySelecaoUsuarioAdm.class, pedido).setup().get();
        androidx.recyclerview.widget.RecyclerView rv = s.findViewById(R.id.recyclerViewUsrAdm);
        // The picker's list fills asynchronously, so the test waits for a non-empty adapter before
        // choosing.
        Sessao.espera(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() > 0);
        if (nome == null) {
            shadowOf(s).clickMenuItem(R.id.btn_change_user);
        } else {
            // Measured and laid out at 1080x5000 so row views exist to search by name.
            rv.measure(android.view.View.MeasureSpec.makeMeasureSpec(1080, android.view.View.MeasureSpec.EXACTLY),
                    android.view.View.MeasureSpec.makeMeasureSpec(5000, android.view.View.MeasureSpec.EXACTLY));
            rv.layout(0, 0, 1080, 5000);
            // Every row whose name matches is clicked. If none matches, nothing is clicked and the
            // result check below fails.
            for (int i = 0; i < rv.getChildCount(); i++) {
                TextView t = rv.getChildAt(i).findViewById(R.id.textViewNomeUsuarioSelecaoAdm);
                if (nome.equals(t.getText().toString())) {
                    rv.getChildAt(i).performClick();
                }
            }
        }
        // The picker must have finished with OK. Its result Intent is then handed to the tabs
        // screen as if the platform returned it.
        assertEquals(Activity.RESULT_OK, shadowOf(s).getResultCode());
        shadowOf(a).receiveResult(pedido, Activity.RESULT_OK, shadowOf(s).getResultIntent());
    }
}
