/*
 * Shows a list of image URLs from the launching intent in a swipeable fullscreen pager with dot
 * indicators and optional sharing. onCreate reads the "imagens", "backgroundColor" and "posicao"
 * extras and hands the list to the nested adapter, or shows a toast and finishes when there are no
 * images. The adapter builds one page per URL, loads it with Glide into a zoomable view, and wires
 * a close button plus, when the "compartilhar" extra is true, a share button. Sharing fetches
 * full-size bitmaps on background threads, writes them as JPEG temp files in the cache dir, and
 * sends FileProvider URIs through a send intent.
 */
package br.com.norrivel.divalentini.activities

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.FileProvider
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import br.com.norrivel.divalentini.R
import br.com.norrivel.divalentini.componentes.ZoomImageView
import br.com.norrivel.divalentini.factory.GlideApp
import br.com.norrivel.divalentini.helper.StringUtils

import com.bumptech.glide.request.target.Target
import com.google.android.material.tabs.TabLayout

import java.io.File
import java.io.FileOutputStream

class ActivityFullscreenImageGallery : AppCompatActivity() {
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_fullscreen_image_gallery)
		
		val viewPagerImages = findViewById<ViewPager>(R.id.viewPagerImages)
		val tabDots = findViewById<TabLayout>(R.id.tabDotsImagens)
		// The second argument makes the dots rebuild when the adapter changes, so they pick up the
		// adapter assigned further down.
		tabDots.setupWithViewPager(viewPagerImages, true)
		
		val imagens = intent.getStringArrayListExtra("imagens")
		
		if (intent.hasExtra("backgroundColor")) {
			try {
				viewPagerImages.setBackgroundColor(intent.getIntExtra("backgroundColor", Color.WHITE))
			} catch (e: Exception) {
				e.printStackTrace()
			}
		}
		
		// A missing or empty list ends the activity right away, so the adapter never sees an empty
		// list.
		if (imagens != null && imagens.size > 0) {
			viewPagerImages.adapter = PagerAdapterZoomImage(this, imagens)
			if (intent.hasExtra("posicao")) {
				// ViewPager clamps the position into the adapter's range, so an index past the end
				// opens on the last image.
				viewPagerImages.setCurrentItem(intent.getIntExtra("posicao", 0), true)
			}
			// With a single image the dots are hidden; otherwise the activity-level share button,
			// if the layout has one, is raised above the pager.
			if (imagens.size == 1) {
				tabDots.visibility = View.GONE
			} else {
				val btnCompartilhar = findViewById<Button>(R.id.btnCompartilhar)
				if (btnCompartilhar != null) btnCompartilhar.bringToFront()
			}
		} else {
			Toast.makeText(this, getString(R.string.erro_abrir_galeria_nenhuma_imagem), Toast.LENGTH_SHORT).show()
			finish()
		}
	}
	
	/**
	 * Holds the activity itself so pages can read its intent, use its inflater and finish it.
	 */
	private class PagerAdapterZoomImage constructor(private val context: ActivityFullscreenImageGallery, private val imagens: List<String>) : PagerAdapter() {
		val layoutInflater: LayoutInflater
		
		init {
			layoutInflater = context.layoutInflater
		}
		
		override fun getCount(): Int {
			return imagens.size
		}
		
		override fun instantiateItem(container: ViewGroup, position: Int): Any {
			val rootView = layoutInflater.inflate(R.layout.fragment_fullscreen_image_view_adapter, container, false) as ConstraintLayout
			
			val podeCompartilhar = context.intent.getBooleanExtra("compartilhar", false)
			
			var url = imagens[position]
			// A blank entry is swapped for a fixed fallback URL so Glide still has something to
			// load.
			if (StringUtils.isEmpty(url)) url = "http://static.store.example/no_image.jpg"
			
			GlideApp.with(context)
							.load(url)
							.placeholder(R.drawable.loading)
							.error(R.drawable.no_photo)
							.into(rootView.findViewById<ZoomImageView>(R.id.zoomImageView))
			
			rootView.findViewById<ImageButton>(R.id.btnFechar).setOnClickListener {
				context.finish()
			}
			
			if (podeCompartilhar) {
				rootView.findViewById<Button>(R.id.btnCompartilhar).setOnClickListener {
					try {
						val opcoes = arrayOf<CharSequence>(
										context.getString(R.string.apenas_imagem_atual),
										context.getString(R.string.todas_imagens)
						)
						// Captured by the dialog callbacks; it starts at 0 to match the
						// preselected first option and is changed by each tap on an option.
						var selectedVal = 0
						
						val builder = AlertDialog.Builder(context)
						builder.setTitle(context.getString(R.string.compartilhar))
						builder.setSingleChoiceItems(opcoes, 0) { dialog, which ->
							selectedVal = which
						}
						builder.setPositiveButton(context.getString(R.string.concluido)) { dialog, which ->
							if (selectedVal == 0) {
								Thread(Runnable {
									try {
										// Glide's get() blocks, so this runs on its own thread.
										val bitmap = GlideApp.with(context).asBitmap().load(url).placeholder(R.drawable.nobody).into(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL).get()
										
										// createTempFile gives each share a unique name, so
										// repeated shares don't overwrite each other's files.
										val file = File.createTempFile("image", ".jpg", context.cacheDir)
										
										FileOutputStream(file).use { out -> // Use the compress method on the BitMap object to write image to the OutputStream
											bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)
											out.flush()
										}
										
										// The URI is built with this authority, so the file must
										// sit where that provider can serve it.
										val uri = FileProvider.getUriForFile(context, "br.com.norrivel.divalentini.fileprovider", file)
										
										val intent = Intent(Intent.ACTION_SEND)
										intent.type = "image/jpg"
										intent.putExtra(Intent.EXTRA_STREAM, uri)
										
										context.startActivity(Intent.createChooser(intent, context.getText(R.string.compartilhar_usando)))
									} catch (err: Exception) {
										err.printStackTrace()
									}
								}).start()
							} else {
								val uriPictureList = ArrayList<Uri>()
								// Counts finished threads, successes and failures alike. With 3
								// images and one failed download, the count still reaches 3 and
								// the share is sent with 2 URIs.
								var countFiles = 0
								for (itemUrl in imagens) {
									// Starts one thread per image, so URIs are added in the order
									// downloads finish, not in list order.
									Thread(Runnable {
										try {
											val bitmap = GlideApp.with(context).asBitmap().load(itemUrl).placeholder(R.drawable.nobody).into(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL).get()
											
											val file = File.createTempFile("image", ".jpg", context.cacheDir)
											
											FileOutputStream(file).use { out -> // Use the compress method on the BitMap object to write image to the OutputStream
												bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)
												out.flush()
											}
											
											val uri = FileProvider.getUriForFile(context, "br.com.norrivel.divalentini.fileprovider", file)
											synchronized(uriPictureList) {
												uriPictureList.add(uri)
											}
										} catch (err: Exception) {
											err.printStackTrace()
										}
										
										// Each thread counts itself once; the last one to finish starts the share
										synchronized(uriPictureList) {
											// Incrementing and comparing under the same lock lets
											// exactly one thread, the last to finish, see the
											// count equal the list size.
											countFiles++
											if (imagens.size == countFiles) {
												// The multi-image share is started from the UI
												// thread.
												context.runOnUiThread {
													val intent = Intent()
													intent.action = Intent.ACTION_SEND_MULTIPLE
													intent.putExtra(Intent.EXTRA_SUBJECT, "Here are some files.")
													intent.type = "image/jpg"
													intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriPictureList)
													context.startActivity(intent)
												}
											}
										}
									}).start()
								}
							}
						}
						builder.setNegativeButton(context.getString(R.string.cancelar), null)
						builder.show()
					} catch (err: Exception) {
						err.printStackTrace()
					}
				}
				rootView.findViewById<Button>(R.id.btnCompartilhar).visibility = View.VISIBLE
			} else {
				rootView.findViewById<Button>(R.id.btnCompartilhar).visibility = View.GONE
			}
			
			container.addView(rootView)
			return rootView
		}
		
		override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
			// The object is the root view returned by instantiateItem, so it is removed directly.
			container.removeView(`object` as ConstraintLayout)
		}
		
		override fun isViewFromObject(view: View, `object`: Any): Boolean {
			// Each page's key object is its own view, so identity comparison is enough.
			return view === `object`
		}
	}
}
