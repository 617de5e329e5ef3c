/*
 * Shows two logs side by side, the earlier one on the left and the later one on the right, with
 * changed lines aligned and marked for highlighting. After injection, init reads both log files
 * named in the Eclipse context, runs a JavaScript diff loaded from the workspace template folder,
 * and hands each diff block to settle. settle appends lines to two mirror lists, padding with
 * blank lines so rows stay level, and to the replace, insert and delete lists. createDialogArea
 * later turns the mirror lists into viewer text and passes the marker lists to each viewer's
 * configuration, so init must finish before the dialog opens; a timer then keeps the two viewers
 * scrolled together.
 */
package com.prirarix.riip.main.app.statecontrast.ui.windows;

import com.prirarix.riip.main.batchconfig.ui.compareConfig.ConfigCompareConfiguration;
import com.prirarix.riip.taskdispatcher.utils.PathUtil;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Named;
import javax.script.Invocable;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.source.CompositeRuler;
import org.eclipse.jface.text.source.LineNumberRulerColumn;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.wb.swt.SWTResourceManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ContrastDialog extends Dialog {
    private static final Logger LOGGER = LoggerFactory.getLogger(ContrastDialog.class);
    /**
     * Supplies the logFirst and logSecond file paths read in init; as an injected field it is set
     * before postConstruct runs.
     */
    @Inject
    private IEclipseContext context;
    /**
     * shell  
     */ 
    private Shell shell;
    /**
     *  配置前sourceViewer
     */
    private SourceViewer configPreSourceViewer;
    /**
     *  配置后sourceViewer
     */
    private SourceViewer configNextSourceViewer;
    /**
     *  配置前textWidget
     */
    private StyledText configPreTextWidget ;
    /**
     *  配置后textWidget
     */
    private StyledText configNextTextWidget ;
    /**
     *  配置前替换内容list
     */
    private List<String> replaceListPre = new ArrayList<String>();
    /**
     *  配置前插入内容list
     */
    private List<String> insertListPre = new ArrayList<String>();
    /**
     *  配置后替换内容list
     */
    private List<String> replaceListNext = new ArrayList<String>();
    /**
     *  配置后插入内容list
     */
    private List<String> insertListNext = new ArrayList<String>();
    /**
     *  配置前删除内容list
     */
    private List<String> deleteListPre = new ArrayList<String>();
    /**
     *  配置后删除内容list
     */
    private List<String> deleteListNext  = new ArrayList<String>();
    /**
     *  配置后镜像文件list
     */
    private List<String> configNextListMirror = new ArrayList<String>();
    /**
     *  配置前镜像文件list
     */
    private List<String> configPreListMirror = new ArrayList<String>();
    /**
     * 构造函数
     */
    @Inject
    public ContrastDialog(@Named(IServiceConstants.ACTIVE_SHELL) Shell parentShell) {
        super(parentShell);
        // setShellStyle replaces the style chosen by Dialog's constructor, leaving a close box and
        // a resizable border.
        setShellStyle(SWT.CLOSE | SWT.RESIZE) ;
        // Kept so its display can supply the grey used by both line-number rulers.
        this.shell = parentShell;
    }
    
    @PostConstruct
    public void postConstruct(){
        // Runs after field injection, so context is available; filling the lists here, before
        // open, is what lets createDialogArea show the results.
        init();
    }
    /**
     * 创建对话框容器
     */
    @Override
    protected Control createDialogArea(Composite parent) {
        // This first area holds only the legend label; a second super.createDialogArea call adds
        // another composite under the same parent for the two viewers, and parent itself is
        // returned.
        Composite container1 = (Composite) super.createDialogArea(parent);
        GridData gd_grpTopncLog = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
        container1.setLayoutData(gd_grpTopncLog);
        container1.setLayout(new GridLayout(1, false));
        CLabel label = new CLabel(container1, SWT.NONE);
	    label.setText("*左边为配置前show run命令内容，右边为配置后show run的内容\r\n*红色为前后日志替换内容，蓝色为删除，绿色为插入");
        
        Composite container2 = (Composite) super.createDialogArea(parent);
        // Two columns: the left viewer's composite takes the first, the right viewer's the second.
        container2.setLayout(new GridLayout(2, false));
        
        Composite composite_1 = new Composite(container2, SWT.NONE);    //新建一个composite当sourceviewer容器
        GridData gd_dataInputGroup = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 2);
        composite_1.setLayoutData(gd_dataInputGroup);
        FillLayout fillLayout = new FillLayout(SWT.HORIZONTAL);
        composite_1.setLayout(fillLayout);
        
        CompositeRuler rulerPre = new CompositeRuler();    //初始化文件行数
        LineNumberRulerColumn lineColPre = new LineNumberRulerColumn();
        lineColPre.setBackground(shell.getDisplay().getSystemColor(SWT.COLOR_GRAY));
        rulerPre.addDecorator(0, lineColPre);
        
        configPreSourceViewer = new SourceViewer(composite_1, rulerPre,  SWT.V_SCROLL | SWT.H_SCROLL | SWT.BORDER | SWT.FULL_SELECTION | SWT.WRAP);
        configPreSourceViewer.configure(new ConfigCompareConfiguration(
				replaceListPre,insertListPre,deleteListPre));   //差异内容高亮渲染
		// An empty document gives the viewer a model; the widget's text is then replaced directly
		// with the joined mirror list.
		Document document = new Document("");
		configPreSourceViewer.setDocument(document);
		
        configPreTextWidget = configPreSourceViewer.getTextWidget();
        configPreTextWidget.setFont(SWTResourceManager.getFont("Consolas", 10, SWT.NORMAL));
        configPreTextWidget.setBackground(SWTResourceManager.getColor(255, 255, 240));
        configPreTextWidget.setText(ListToString(configPreListMirror));   //显示配置前show run

        Composite composite_2 = new Composite(container2, SWT.NONE);
        GridData gd_compositeTwo = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 2);
        composite_2.setLayoutData(gd_compositeTwo);
        FillLayout fillLayout2 = new FillLayout(SWT.HORIZONTAL);
        composite_2.setLayout(fillLayout2);
        
        CompositeRuler rulerNext = new CompositeRuler();    //初始化行数
        LineNumberRulerColumn lineColNext = new LineNumberRulerColumn();
        lineColNext.setBackground(shell.getDisplay().getSystemColor(SWT.COLOR_GRAY));
        rulerNext.addDecorator(0, lineColNext);
        
        
        configNextSourceViewer = new SourceViewer(composite_2, rulerNext,  SWT.V_SCROLL | SWT.H_SCROLL | SWT.BORDER | SWT.FULL_SELECTION | SWT.WRAP);
        configNextSourceViewer.configure(new ConfigCompareConfiguration(
				replaceListNext,insertListNext,deleteListNext));   //差异内容高亮渲染
		Document document2 = new Document("");
		configNextSourceViewer.setDocument(document2);
		
        configNextTextWidget = configNextSourceViewer.getTextWidget();
        configNextTextWidget.setFont(SWTResourceManager.getFont("Consolas", 10, SWT.NORMAL));
        configNextTextWidget.setBackground(SWTResourceManager.getColor(255, 255, 240));
        configNextTextWidget.setText(ListToString(configNextListMirror));   //显示配置后show run
        Composite composite1 = new Composite(container2, SWT.NONE);
        composite1.setLayout(new GridLayout(1, false));
        new Label(container2, SWT.NONE);
        GridData gd_composite1 = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
        gd_composite1.widthHint = 256;
        //采用定时器实现两个sourceviewer滚动位置同步
        final Timer timer = new Timer();
        // Runs every 100 ms on the Timer's own thread, so widget work is posted to the UI thread
        // with asyncExec. init holds the top line index seen at the previous tick: if the right
        // viewer moved since then, the left follows it; otherwise the right takes the left's
        // index. Example: init 0, right scrolled to 40, so left set to 40 and init 40; then left
        // scrolled to 10, right still equals init 40, so right set to 10.
        timer.scheduleAtFixedRate(new TimerTask() {
        	int init = 0;
			@Override
			public void run() {
				Display.getDefault().asyncExec(new Runnable() {
	                public void run() {
	                	// Disposal of the right widget ends the polling once the dialog is gone.
	                	if(configNextTextWidget.isDisposed()){
	                		timer.cancel();
	                		return;
	                	} else{
	                		if(configNextTextWidget.getTopIndex()!=init){
		                		configPreTextWidget.setTopIndex(configNextTextWidget.getTopIndex());
		                		init = configNextTextWidget.getTopIndex();
		                	}else{
		                		configNextTextWidget.setTopIndex(configPreTextWidget.getTopIndex());
		                		init = configPreTextWidget.getTopIndex();
		                	}
	                	}
	                }
				 });
			}
		}, 0,100);
        
        return parent;
    }
    /**
     * Reads the whole file as UTF-8 and rejoins lines with CRLF, keeping blank lines; a read
     * failure is logged and whatever was read so far is returned, possibly an empty string.
     */
    public String getTextString(String txtFile){
        BufferedReader reader = null;
        StringBuffer sb = new StringBuffer();
        try {
        	InputStreamReader isr = new InputStreamReader(
        	        new FileInputStream(txtFile), "UTF-8");
            reader = new BufferedReader(isr);
            String temp = null;
            while ((temp = reader.readLine()) != null)
            {
                sb.append(temp+"\r\n");
            }
            reader.close();
        } catch (Exception exp) {
            LOGGER.error("获取text的String异常", exp);
        }finally {
            if (reader != null){
                try {
                    reader.close();
                } catch (Exception exp) {
                	LOGGER.error("", exp);
                }
            }
        }
        return sb.toString();
    }
    /**
     * Same read as getTextString, but returns one entry per line, each ending in CRLF, and drops
     * empty lines, so list indexes count only non-blank lines; on failure the lines read so far
     * are returned.
     */
    public List<String> getTextListString(String txtFile){
        BufferedReader reader = null;
        List<String> stringList = new ArrayList<String>();
        try {
        	InputStreamReader isr = new InputStreamReader(
        	        new FileInputStream(txtFile), "UTF-8");
            reader = new BufferedReader(isr);
            String temp = null;
            while ((temp = reader.readLine()) != null)
            {
            	if(!temp.equals("")){
            		stringList.add(temp+"\r\n");
            	}
            }
            reader.close();
        } catch (Exception exp) {
        	LOGGER.error("", exp);
        }finally {
            if (reader != null){
                try {
                    reader.close();
                } catch (Exception exp) {
                	LOGGER.error("", exp);
                }
            }
        }
        return stringList;
    }
    /**
     * Left empty, so the button bar gets no OK or Cancel buttons and the window is closed from its
     * close box.
     */
    @Override
	protected void createButtonsForButtonBar(Composite parent) {
	
		
		
	}
    /**
     * Selection listener that only records OK as the return code; it does not close the dialog.
     */
    class CancelButtonSelectionAdapter extends SelectionAdapter {
		@Override
		public void widgetSelected(final SelectionEvent e) {            
			ContrastDialog.this.setReturnCode(OK);
		
		}
	}
    
    /**
     * 
     * 读取前后日志并通过JS计算差异，填充各显示list
     *
     */
  
	public void init(){				
		// 日志全部内容list
		List<String> configNextList = this.getTextListString(this.context.get("logSecond").toString());
		// The lists read here and the ones later passed to the script come from the same paths and
		// the same reader, so the ranges the script returns index these lists line for line.
		List<String> configPreList =this.getTextListString(this.context.get("logFirst").toString());

		ScriptEngineManager manager = new ScriptEngineManager();         //调取JS
        ScriptEngine engine = manager.getEngineByName("javascript");
		try {
			// The diff code is read from template/difflib.txt under the workspace directory and
			// must define diffUsingJS for the call below.
			String diiffJS = this.getTextString(PathUtil.getWorkspaceDir()+"/template/difflib.txt");        	
			engine.eval(diiffJS);

        //获取配置后日志差异部分行的位置，用于数组遍历  
        Invocable invocable = (Invocable) engine;
        Object resultObj;
		try {
			// diffUsingJS receives the earlier and later line lists and returns a map of blocks,
			// each itself a map whose values are read in iteration order.
			resultObj = invocable.invokeFunction("diffUsingJS", this.getTextListString(this.context.get("logFirst").toString()),this.getTextListString(this.context.get("logSecond").toString()));
			Map<String,Object> objectHashMap = (Map<String,Object>) resultObj; 
			
        for(Map.Entry<String, Object> entryObj : objectHashMap.entrySet()){
        	Map<String,Object> hashMap = (Map<String,Object>) entryObj.getValue();
        	// Values are taken in map order as tag, left start, left end, right start, right end,
        	// matching settle's parameter order.
        	String[] result = new String[5];
        	int i  = 0;
			for (Map.Entry<String, Object> entry : hashMap.entrySet()) {
				if(entry.getValue().toString().contains(".")){         // JS运算结果为double，不能直接转换成int
					// For example a value of 3.0 is parsed as a double, truncated to 3 and stored
					// as "3" for Integer.parseInt below.
					double sd = Double.parseDouble(entry.getValue().toString()); 
					int si=(int)  sd;
					result[i] = si+"";
				}else{
					result[i] = entry.getValue().toString();
				}
				i++;
			}	
			// Replace and insert blocks both go through settle's replace branch, which treats an
			// empty left range as an insertion; any tag other than replace, insert or delete is
			// handled as equal.
			if(result[0].equals("replace")){                   //判断插入或删除或相同或不同，然后将数组中对应的内容放到相应的list中    
				this.settle(configPreList, configNextList, Integer.parseInt(result[1]) ,Integer.parseInt(result[2]) ,Integer.parseInt(result[3]),Integer.parseInt(result[4]),"replace");
            }else if(result[0].equals("insert")){
            	this.settle(configPreList, configNextList, Integer.parseInt(result[1]) ,Integer.parseInt(result[2]) ,Integer.parseInt(result[3]),Integer.parseInt(result[4]),"replace");
            }else if(result[0].equals("delete")){
            	this.settle(configPreList, configNextList, Integer.parseInt(result[1]) ,Integer.parseInt(result[2]) ,Integer.parseInt(result[3]),Integer.parseInt(result[4]),"delete");
            }else{
            	this.settle(configPreList, configNextList, Integer.parseInt(result[1]) ,Integer.parseInt(result[2]) ,Integer.parseInt(result[3]),Integer.parseInt(result[4]),"equal");
            }
        }
        } catch (NoSuchMethodException exp) {
        	LOGGER.error("", exp);
        } 
		} catch (ScriptException exp) {
			LOGGER.error("", exp);
        }
	
	}
	/**
	 * Appends one diff block to the mirror lists that become viewer text and to the marker lists.
	 * Ranges are start-inclusive and end-exclusive and index the non-blank line lists.
	 */
	public void settle(List<String> configPreList,List<String> configNextList,int startPre,int endPre,int startNext, int endNext,String flag){
		if (flag.equals("replace")) {                                           //数组中配置前后不同的部分放入sourceViewer相应list和镜像文件list中
			if(endPre == startPre){
				for (int i = startNext; i<endNext; i++) {
					this.configPreListMirror.add("\r\n");
					this.configNextListMirror.add(configNextList.get(i));
					insertListNext.add(configNextList.get(i));
				}
			}else if(endNext == startNext){
				for (int i = startPre; i<endPre; i++) {
					this.configPreListMirror.add(configPreList.get(i));
					this.configNextListMirror.add("\r\n");
					deleteListPre.add(configPreList.get(i));
				}
			}else{
				for (int i = startPre; i<endPre; i++) {
					this.configPreListMirror.add(configPreList.get(i));
					replaceListPre.add(configPreList.get(i));
				}
				for (int i = startNext; i<endNext; i++) {
					this.configNextListMirror.add(configNextList.get(i));
					replaceListNext.add(configNextList.get(i));
				}
				// Pads the shorter side with blank lines. Example: left 2..4 (two lines) and right
				// 5..8 (three lines) runs i from 2 to 2, one blank on the left; the next loop runs
				// from 3 while below 2, so none on the right.
				for (int i = endPre - startPre; i < endNext - startNext; i++) {
					this.configPreListMirror.add("\r\n");
				}
				for (int i = endNext - startNext; i < endPre - startPre; i++) {
					this.configNextListMirror.add("\r\n");
				}
			}
		}else if(flag.equals("delete")){
			// With an empty left range the right lines go into deleteListNext and only the left
			// side gets placeholders; the right mirror is not extended here.
			if(endPre == startPre){
				for (int i = startNext; i<endNext; i++) {
					this.configPreListMirror.add("\r\n");
					deleteListNext.add(configNextList.get(i));
				}
			}else{
				for (int i = startPre; i<endPre; i++) {
					this.configPreListMirror.add(configPreList.get(i));
					this.configNextListMirror.add("\r\n");
					// Lines that are exactly "!" still appear on the left but are not marked as
					// deleted.
					if(!configPreList.get(i).equals("!\r\n")){
						deleteListPre.add(configPreList.get(i));
					}
				}
			}
		}else{																	//数组配置前后相同部分放入sourceViewer相应list和镜像文件list中
			// No padding here: each side grows by the length of its own range.
			for (int i = startPre; i<endPre; i++) {
				this.configPreListMirror.add(configPreList.get(i));
			}
			for (int i = startNext; i<endNext; i++) {
				this.configNextListMirror.add(configNextList.get(i));
			}
		}
	}
	
	/**
	 * Joins entries with no separator, since each entry already ends in CRLF.
	 */
	public String ListToString(List<String> configList){
		StringBuffer sb = new StringBuffer();
		for (String line : configList) {
			sb.append(line);
		}
		return sb.toString();
	}
	/**
	 * 设置默认size
	 */
	@Override
	protected Point getInitialSize() {
		// Fixed starting size of 900 by 600 pixels; the shell is resizable afterwards.
		return new Point(900, 600);
	}
}
