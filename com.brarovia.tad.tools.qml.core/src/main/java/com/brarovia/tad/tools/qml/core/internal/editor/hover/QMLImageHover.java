/*
 * Shows a hover for image paths written as string literals in QML. When the pointer rests on a
 * quoted path that names an image file and uses an available URI scheme, the hover lists the
 * matching asset variants, each with a 50x50 thumbnail, its selectors and its size. getHoverRegion
 * runs the detection inside the model context's synchronized read and caches the result in
 * fHoverInfo, which getHoverInfo2 later returns, so the region call must come first. Two control
 * creators build the same information control: one with a tooltip affordance status line for the
 * plain hover, and one with a toolbar for the enriched presenter that the hover hands over to.
 */
package com.brarovia.tad.tools.qml.core.internal.editor.hover;

import com.brarovia.tad.tools.qml.core.IQMLModelContext;
import com.brarovia.tad.tools.qml.core.internal.QMLCorePlugin;
import com.brarovia.tad.tools.qml.core.internal.indexer.FileIndexerUtil;
import com.brarovia.tad.tools.qml.core.internal.ui.image.ImageAssetTracker;
import com.brarovia.tad.tools.qml.core.internal.ui.image.ImageUtil;
import com.brarovia.tad.tools.qml.core.internal.util.HyperlinkUtil;
import com.brarovia.tad.tools.qml.core.uia.IAsset;
import com.brarovia.tad.tools.qml.core.uia.Selector;
import com.brarovia.tad.tools.qml.core.uia.UIAResolver;
import com.brarovia.tad.tools.qml.core.util.SWTUtil;
import com.brarovia.tad.tools.qml.parser.TextRange;
import com.brarovia.tad.tools.qml.parser.ast.ASTElement;
import com.brarovia.tad.tools.qml.parser.ast.ASTString;
import com.brarovia.tad.tools.qml.parser.ast.ASTUtils;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.text.AbstractReusableInformationControlCreator;
import org.eclipse.jface.text.IInformationControl;
import org.eclipse.jface.text.IInformationControlCreator;
import org.eclipse.jface.text.IInformationControlExtension4;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.Region;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.editors.text.EditorsUI;

public class QMLImageHover extends DefaultQMLEditorHover
{
	private IInformationControlCreator fHoverControlCreator;

	private IInformationControlCreator fPresenterControlCreator;

	/**
	 * Set by each getHoverRegion call and read back by getHoverInfo2; null when the edited file
	 * has no workspace file.
	 */
	private ImageHoverInfo fHoverInfo;

	public String getHoverInfo(ITextViewer textViewer, IRegion hoverRegion)
	{
		// Delegates to getHoverInfo2, so it reports the object left by the last getHoverRegion
		// call rather than computing anything from the given region.
		return getHoverInfo2(textViewer, hoverRegion).toString();
	}

	@Override
	public Object getHoverInfo2(ITextViewer textViewer, IRegion hoverRegion)
	{
		return fHoverInfo;
	}

	@Override
	public IRegion getHoverRegion(ITextViewer textViewer, int offset)
	{
		IRegion hoverRegion = super.getHoverRegion(textViewer, offset);

		// Detection runs here rather than in getHoverInfo2 because the region returned must be
		// narrowed to the characters inside the quotes, which only the AST lookup knows.
		fHoverInfo = detectHoverImages(textViewer, hoverRegion);

		// An info without a hover region gives null, so no hover appears at this offset. That
		// happens for a non-string element, a non-image path, an unoffered scheme or a malformed
		// URI.
		return fHoverInfo != null ? fHoverInfo.getHoverRegion() : null;
	}

	@Override
	public IInformationControlCreator getHoverControlCreator()
	{
		if (this.fHoverControlCreator == null)
		{
			// The hover control gets the presenter creator so the hover can be enriched into the
			// toolbar variant; each creator is built once and then reused.
			this.fHoverControlCreator = new HoverControlCreator(getInformationPresenterControlCreator());
		}

		return this.fHoverControlCreator;
	}

	protected IInformationControlCreator getInformationPresenterControlCreator()
	{
		if (this.fPresenterControlCreator == null)
		{
			this.fPresenterControlCreator = new PresenterControlCreator();
		}
		return this.fPresenterControlCreator;
	}

	@Override
	public String getID()
	{
		return QMLCorePlugin.ID_QML_IMAGE_HOVER;
	}

	static class HyperlinkInformationControl extends QMLHoverInformationControl
		{
			private ScrolledComposite fScrolledComposite;

			private Composite fListingComposite;

			private StyledText missingDefaultFileText;

			public HyperlinkInformationControl(Shell parentShell, String statusFieldText)
			{
				super(parentShell, statusFieldText);
				create();
			}

			public HyperlinkInformationControl(Shell parentShell, ToolBarManager toolBarManager)
			{
				super(parentShell, toolBarManager);
				create();
			}

			@Override
			public void setInput(Object input)
			{
				// Only ImageHoverInfo is accepted, because createInformationContent casts the
				// input to it without checking.
				Assert.isLegal(input instanceof ImageHoverInfo);

				super.setInput(input);
			}

			@Override
			protected void createInformationContent()
			{
				// The listing can grow taller than the hover, so it sits in a vertically scrolling
				// container; horizontal expansion keeps rows at the hover's width so text wraps
				// instead of scrolling sideways.
				this.fScrolledComposite = new ScrolledComposite(this.getParentComposite(), SWT.V_SCROLL);
				
				this.fScrolledComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
				
				this.fScrolledComposite.setExpandHorizontal(true);
				this.fScrolledComposite.setExpandVertical(true);
				this.fScrolledComposite.setShowFocusedControl(false);
				// One scroll step is 32 pixels and one page is four steps, 128 pixels.
				this.fScrolledComposite.getVerticalBar().setIncrement(32);
				this.fScrolledComposite.getVerticalBar().setPageIncrement(32 * 4);
				
				this.fListingComposite = new Composite(this.fScrolledComposite, SWT.NONE);
				
				this.fListingComposite.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
				
				// There are two columns: the thumbnail canvas on the left and its description on
				// the right. The missing-default message and the separators span both.
				GridLayout layout = new GridLayout(2, false);
				layout.marginHeight = 2;
				layout.marginWidth = 2;
				layout.horizontalSpacing = 2;
				layout.verticalSpacing = 0;
				
				this.fListingComposite.setLayout(layout);
				
				this.fScrolledComposite.setContent(this.fListingComposite);
				
				// On each resize the minimum size is recomputed for the new width, since wrapped
				// text changes height when the width changes.
				this.fScrolledComposite.addControlListener(new ControlAdapter()
				{
					public void controlResized(ControlEvent e)
					{
						requestLayout();
					}
				});
				
				ImageHoverInfo hoverInfo = (ImageHoverInfo) getInput();
				
				IAsset[] files = hoverInfo.getFiles();
				
				int totalImages = files.length;
				
				// A missing default (ANY_STATIC) asset is reported as a first, full-width row; the
				// separator after it is drawn only if asset rows follow.
				if (hoverInfo.getDefaultFile() == null)
				{
					this.setMissingDefaultAssetMessage("Default asset file is not found.", totalImages > 0);
				}
				UIAResolver resolver = hoverInfo.getUIAResolver();
				
				for (int i = 0; i < totalImages; i++)
				{
					Canvas canvas = new Canvas(this.fListingComposite, SWT.NO_FOCUS);
					
					final IAsset file = files[i];
					GridData gridData = new GridData(GridData.BEGINNING, GridData.BEGINNING, false, false);
					gridData.widthHint = 50;
					gridData.heightHint = 50;
					canvas.setLayoutData(gridData);
					
					// The thumbnail is fetched from the shared tracker at every paint instead of
					// being held here, so this control does not dispose it. The background is
					// filled first, so a null thumbnail leaves an empty square.
					canvas.addPaintListener(new PaintListener()
					{
						@Override
						public void paintControl(PaintEvent e)
						{
							ImageAssetTracker tracker = ImageAssetTracker.getInstance();
							Image image = tracker.getThumbnailImage_50x50(file);

							e.gc.fillRectangle(0, 0, e.width, e.height);

							if (image != null)
							{
								e.gc.drawImage(image, 0, 0);
							}
						}
						
					});
					StyledText text = new StyledText(this.fListingComposite, SWT.READ_ONLY | SWT.MULTI | SWT.WRAP
							| SWT.NO_FOCUS);
					
					GridData data = new GridData(SWT.FILL, SWT.FILL, true, false);
					
					text.setLayoutData(data);

					// Declared outside the try so the finally block can release the full-size
					// image if building the text fails partway.
					Image image = null;
					try
					{
						List<Selector> selectors = resolver.findSelectors(file.getLocation());
						// For selectors [ANY_STATIC, X] the first line reads "Selector:
						// default,X", with a comma only between entries, never after the last.
						StringBuffer sb = new StringBuffer("Selector: ");
						
						int totalSelectors = selectors.size();
						
						for (int s = 0; s < totalSelectors; s++)
						{
							if (selectors.get(s) == Selector.ANY_STATIC)
							{
								sb.append("default");
							}
							else
							{
								sb.append(selectors.get(s).getDisplayValue());
							}
							if (s < totalSelectors - 1)
							{
								sb.append(",");
							}
						}
						sb.append("\n");
						
						// The suffix check ignores case, so .AMD files also take this branch. The
						// size shown is that of the image the AMD info names as its source,
						// followed by its repeat or 9-slice settings.
						if (file.getName().toLowerCase().endsWith(".amd"))
						{
							ImageAssetTracker.AMDImageInfo info = ImageUtil.getAMDImageInfo(file);
							image = new Image(SWTUtil.getDisplay(), info.getSource().getLocation().toString());
							sb.append("Width: " + image.getBounds().width);
							sb.append(", Height: " + image.getBounds().height);
							sb.append("\n");
							if (info.getType() == ImageAssetTracker.AMDImageInfo.Type.REPEATABLE)
							{
								sb.append("Repeatable");
							}
							else if (info.getType() == ImageAssetTracker.AMDImageInfo.Type.SLICING)
							{
								
								// Slice insets are listed in left, right, top, bottom order.
								sb.append("9-slicing: " + info.getLeft());
								sb.append(",  " + info.getRight());
								sb.append(", " + info.getTop());
								sb.append(", " + info.getBottom());
							}
						}
						else
						{

							image = new Image(SWTUtil.getDisplay(), file.getLocation().toString());
							sb.append("Width: " + image.getBounds().width);
							sb.append(", Height: " + image.getBounds().height);
						}
						// The full-size image is loaded only to read its bounds and is released
						// right after; the finally block covers the paths where an exception skips
						// this line.
						image.dispose();
						text.setText(sb.toString());
					}
					finally
					{
						if (image != null)
						{
							image.dispose();
						}
					}
					
					
					// Separators go only between entries, so three assets give two separators.
					if (i < totalImages - 1)
					{
						Label separator = new Label(this.fListingComposite, SWT.SEPARATOR | SWT.HORIZONTAL);
						GridData gd = new GridData(SWT.FILL, SWT.CENTER, false, false);
						gd.horizontalSpan = 2;
						separator.setLayoutData(gd);
					}
				}
				
			}
			
			private void setMissingDefaultAssetMessage(String message, boolean createSeparator)
			{
				this.missingDefaultFileText = new StyledText(this.fListingComposite, SWT.READ_ONLY | SWT.MULTI | SWT.WRAP
						| SWT.NO_FOCUS);
				
				GridData data = new GridData(SWT.FILL, SWT.FILL, true, false);
				data.horizontalSpan = 2;
				this.missingDefaultFileText.setLayoutData(data);
				this.missingDefaultFileText.setText(message);
				
				if (createSeparator)
				{
					Label separator = new Label(this.fListingComposite, SWT.SEPARATOR | SWT.HORIZONTAL);
					GridData gd = new GridData(SWT.FILL, SWT.CENTER, false, false);
					gd.horizontalSpan = 2;
					separator.setLayoutData(gd);
				}
			}
			
			protected void requestLayout()
			{
				Rectangle r = this.fScrolledComposite.getClientArea();
				// The width is pinned to the client area, and SWT.DEFAULT leaves the height free, so
				// wrapped text reports its real height. The minimum size then drives the vertical
				// scrollbar.
				this.fScrolledComposite.setMinSize(this.fListingComposite.computeSize(r.width, SWT.DEFAULT));
				// layout(true, true) discards cached sizes in every descendant so the rows are
				// laid out again at the new width.
				this.fListingComposite.layout(true, true);
			}
			
			@Override
			protected void setColorAndFont(Control control, Color foreground, Color background, Font font)
			{
				super.setColorAndFont(control, foreground, background, font);
				// The message row exists only when the default asset is missing; it is recoloured
				// red on top of whatever colours the superclass applied.
				if (this.missingDefaultFileText != null && !this.missingDefaultFileText.isDisposed())
				{
					this.missingDefaultFileText.setForeground(this.missingDefaultFileText.getDisplay().getSystemColor(
							SWT.COLOR_RED));
				}
			}
		}

	private static final class PresenterControlCreator extends
			AbstractReusableInformationControlCreator
		{
			public IInformationControl doCreateInformationControl(Shell parent)
			{
				// The enriched presenter variant carries a flat toolbar instead of a status text.
				return new HyperlinkInformationControl(parent, new ToolBarManager(SWT.FLAT));
			}
		}

	static final class HoverControlCreator extends AbstractReusableInformationControlCreator
		{
			final IInformationControlCreator fPresenterControlCreator;

			public HoverControlCreator(IInformationControlCreator presenterControlCreator)
			{
				this.fPresenterControlCreator = presenterControlCreator;
			}

			public IInformationControl doCreateInformationControl(Shell parent)
			{
				// The hover variant shows the tooltip affordance text and returns the presenter
				// creator, so enriching the hover opens the toolbar variant.
				return new HyperlinkInformationControl(parent, EditorsUI.getTooltipAffordanceString())
				{
					@Override
					public IInformationControlCreator getInformationPresenterControlCreator()
					{
						return HoverControlCreator.this.fPresenterControlCreator;
					}
				};
			}

			/*
			 * @see
			 * org.eclipse.jface.text.AbstractReusableInformationControlCreator#canReuse(
			 * org.eclipse.jface.text.IInformationControl)
			 */
			@Override
			public boolean canReuse(IInformationControl control)
			{
				if (!super.canReuse(control))
				{
					return false;
				}

				// A reused control may have shown other status text, so the affordance string is
				// set again before the control is handed back.
				if (control instanceof IInformationControlExtension4)
				{
					((IInformationControlExtension4) control).setStatusText(EditorsUI
							.getTooltipAffordanceString());
				}

				return true;
			}
		}

	/**
	 * Holds the detection result: the hover region inside the quotes, the default asset, and the
	 * ordered assets to list. It also keeps the resolver that the control later uses to look up
	 * each asset's selectors.
	 */
	public static class ImageHoverInfo
		{
			/**
			 * Starts empty so the listing loop and getProject work before setFiles is called.
			 */
			private IAsset[] files = new IAsset[0];
			private IAsset defaultFile;
			private IProject project;
			private IRegion hoverRegion;
			
			private final UIAResolver uia;
			
			private UIAResolver getUIAResolver()
			{
				return this.uia;
			}
			
			public ImageHoverInfo(final UIAResolver uia)
			{
				this.uia = uia;
			}
			
			public IAsset[] getFiles()
			{
				return this.files;
			}
			
			public void setFiles(IAsset[] files)
			{
				this.files = files;
			}
			
			public IAsset getDefaultFile()
			{
				return this.defaultFile;
			}
			
			public void setDefaultFile(IAsset defaultFile)
			{
				this.defaultFile = defaultFile;
			}
			
			public IRegion getHoverRegion()
			{
				return this.hoverRegion;
			}
			
			public void setHoverRegion(IRegion hoverRegion)
			{
				this.hoverRegion = hoverRegion;
			}
			
			public void setProject(IProject project)
			{
				this.project = project;
			}
			
			public IProject getProject()
			{
				// The first listed asset's project takes precedence; the stored project is used
				// only when no assets were found.
				if (this.files.length > 0)
				{
					return this.files[0].getProject();
				}
				return this.project;
			}
		}
	
	/**
	 * Returns null when the editor input has no workspace file. Otherwise it returns an info,
	 * which carries a hover region only when a URL-linked image path with an accepted scheme is
	 * parsed without error.
	 */
	private ImageHoverInfo detectHoverImages(ITextViewer textViewer, IRegion region)
	{
		final IQMLModelContext context = getEditor().getAdapter(IQMLModelContext.class);
		final int offset = region.getOffset();

		final IFile qmlFile = context.getInputFile().getWorkspaceFile();
		
		if (qmlFile == null)
		{
			return null;
		}
		
		// The AST and resolver are read inside the context's synchronized access so the
		// compilation unit and snapshot stay consistent during the lookup.
		return context.readInSyncAccess(new Callable<ImageHoverInfo>()
		{
			public ImageHoverInfo call()
			{
				UIAResolver resolver = context.getSnapshot().getUIAResolver();
				ImageHoverInfo hoverInfo = new ImageHoverInfo(resolver);
				ASTElement element = ASTUtils.getElementAtIndex(context
						.getCompilationUnit(), offset);

				if (element instanceof ASTString)
				{
					ASTString astString = (ASTString) element;
					// The literal is decoded before being treated as a path, so escape sequences
					// in the source do not reach the image-extension check.
					String urlString = ASTString.decode(astString.getValue());

					IPath path = new Path(urlString);
					
					if (!FileIndexerUtil.isImageFile(path))
					{
						return hoverInfo;
					}
					
					if (HyperlinkUtil.isURLLink(context, element.getParent(), urlString))
					{
						try
						{
							URI uri = HyperlinkUtil.getURI(urlString);

							String scheme = uri.getScheme();

							List<UIAResolver.SchemeType> types = resolver.getAvailableSchemes();
							
							// A URI without a scheme (scheme null) passes; a URI with a scheme
							// passes only when the resolver lists that scheme.
							boolean offered = false;
							for (UIAResolver.SchemeType t : types)
							{
								if (t.getScheme().equals(scheme))
								{
									offered = true;
									break;
								}
							}
							if (scheme != null && !offered)
							{
								return hoverInfo;
							}
							
							// The hover region starts at the first character inside the quotes and
							// has length end minus start: with start 10 and end 18 the region has
							// offset 10 and length 8.
							int start = astString.getFirstCharInQuotesIndex();
							int end = astString.getLastCharInQuotesIndex();

							TextRange range = TextRange.forOffsetLength(start,
									end - start);
							
							URI resolvedURI = resolver.resolveURI(qmlFile, uri);
							if (resolvedURI != null)
							{
								// The default asset is the one matching the ANY_STATIC selector
								// alone; it may be null, which the control reports as a missing
								// default.
								hoverInfo.setDefaultFile(resolver.getAsset(resolvedURI, new Selector[] { Selector.ANY_STATIC }));
								
								// The best match for the QML file's own selectors goes first.
								// Every other asset for the URI follows, skipping the one at the
								// same location so it is not listed twice.
								List<Selector> selectors = resolver.findSelectors(qmlFile.getLocation());
								
								Selector[] selectorArray = selectors.toArray(new Selector[selectors
										.size()]);
								List<IAsset> assetFiles = new ArrayList<IAsset>();
								IAsset bestMatchAsset = resolver.getAsset(resolvedURI, selectorArray);
								if (bestMatchAsset != null)
								{
									assetFiles.add(bestMatchAsset);
								}
								List<IAsset> fileList = resolver.getAssetsForContextFile(qmlFile, resolvedURI);
								for (IAsset f : fileList)
								{
									if (bestMatchAsset != null &&
										f.getLocation().equals(bestMatchAsset.getLocation()))
									{
										continue;
									}
									assetFiles.add(f);
								}
								hoverInfo.setFiles(assetFiles.toArray(new IAsset[0]));
							}
							// The region is set even when the URI does not resolve, so the hover
							// still appears, with an empty list and the missing-default message.
							hoverInfo.setHoverRegion(new Region(range.getOffset(), range
									.getLength()));
							
							return hoverInfo;
						}
						catch (URISyntaxException e)
						{
							// A malformed URI is logged and the info is returned without a region,
							// so no hover is shown.
							QMLCorePlugin.warning(e);
						}
					}
				}
				return hoverInfo;
			}
		});
	}
}
