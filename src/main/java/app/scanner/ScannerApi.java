/*
 * Helpers around a local database accessed through ScannerDao and a background RequestThread.
 * insert, update and query build parameterized SQL from maps whose lowerCamel keys become
 * UPPER_UNDERSCORE column names. Each opens its own DAO, returns early when migrate(false) fails,
 * and closes the DAO in finally. The request methods check connectivity, then start a
 * RequestThread and join it, so the caller blocks until the parsed response is wrapped in an
 * ApiResponse. getDotBySeq combines three dotSeq queries into one record.
 */
package app.scanner;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.net.ConnectivityManager;
import android.util.Log;

import com.google.common.base.CaseFormat;

import app.util.CommonUtils;
import app.scanner.db.ScannerDao;
import app.scanner.response.ApiResponse;
import app.scanner.response.KeyConvertingMap;
import app.scan.util.CommonUtil;
import app.scan.util.RequestThread;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ScannerApi extends Activity{
	public Activity activity = null;
	public Context context = null;
	
	public ScannerApi(Activity activity, Context context){
		this.activity = activity;
		this.context = context;
	}
	
	/************************************************************************
	 * DB 관련 공통 메소드
	 ************************************************************************/
	
	// 1. Insert
	public boolean insert(String tableName, HashMap<String, String> basicInfo){

		boolean returnBool = false;
		ScannerDao dao = new ScannerDao(this.context);
		
		try {
			
			// If migration fails, the insert is skipped and false is returned; the DAO is still
			// closed by finally.
			if (dao.migrate(false)==false){
				
				return returnBool;
			}
			
			String query = "INSERT INTO "+tableName+"(";
			
			Set<String> keySet = basicInfo.keySet();
			Iterator<String> iter = keySet.iterator();
			String[] strArgs = new String[keySet.size()];
			int index = 0;
			
			String valueStr = ") VALUES (";
			
			while (iter.hasNext()) {
				String key = iter.next();
				
				// Columns, placeholders and strArgs are filled in the same pass, so the i-th
				// column always pairs with the i-th argument. Each key goes through CaseFormat
				// before it is used as a column name.
				query += CaseFormat.LOWER_CAMEL.to(CaseFormat.UPPER_UNDERSCORE, key)+",";
				valueStr += "?,";
				strArgs[index] = basicInfo.get(key);
				
				index++;
			}
			
			// Trailing commas are cut from both parts. Example: {dotSeq:"5", name:"a"} becomes
			// INSERT INTO T(DOT_SEQ,NAME) VALUES (?,?), with columns in HashMap iteration order.
			query = query.substring(0,query.length()-1)+valueStr.substring(0,valueStr.length()-1)+")";
			dao.database.execSQL(query, strArgs);
			
		} catch (SQLException e) {
			e.printStackTrace();
			// Only SQLException becomes false; other runtime exceptions propagate after the DAO is
			// closed.
			return returnBool;
		}finally{
			dao.close();
		}
		
		return true;
	}
	
	// 2. Update
	public boolean update(String tableName, HashMap<String, String> basicInfo, HashMap<String, String> paramMap){

		
		boolean returnBool = false;
		ScannerDao dao = new ScannerDao(this.context);
		
		
		try {
			
			if (dao.migrate(false)==false){
				
				return returnBool;
			}
			
			String query = "UPDATE "+tableName+" SET ";
			
			
			
			Set<String> keySet = basicInfo.keySet();
			Iterator<String> iter = keySet.iterator();
			Set<String> paramKeySet = paramMap.keySet();
			Iterator<String> paramIter = paramKeySet.iterator();
			
			// One array holds the SET values followed by the WHERE values, and index keeps
			// counting across both loops, so the arguments line up with the placeholders.
			String[] strArgs = new String[keySet.size()+paramKeySet.size()];
			
			
			// SET 절
			int index = 0;
			
			while (iter.hasNext()) {
				String key = iter.next();
				
				query += CaseFormat.LOWER_CAMEL.to(CaseFormat.UPPER_UNDERSCORE, key)+"=?,";
				strArgs[index] = basicInfo.get(key);
				index++;
			}
			
			// WHERE 절
			String condition; 
			condition = " WHERE ";
			
			while (paramIter.hasNext()){
				String qParam = paramIter.next();
				
				condition += CaseFormat.LOWER_CAMEL.to(CaseFormat.UPPER_UNDERSCORE, qParam) + "=? AND ";
				
				strArgs[index] = paramMap.get(qParam);
				
				index ++;
			}
			
			// Drops the last SET comma and the final " AND " (five characters). Example:
			// {name:"x"} with {dotSeq:"5"} gives UPDATE T SET NAME=? WHERE DOT_SEQ=?.
			query = query.substring(0,query.length()-1)+ condition.substring(0, condition.length()-5);

			dao.database.execSQL(query, strArgs);
			
		} catch (SQLException e) {
			e.printStackTrace();
			return returnBool;
		}finally{
			dao.close();
		}
		
		return true;
	}
	
	
	// 3. Request
	public ApiResponse requestFromServer(String url, HashMap<String, Object> dto, HashMap<String, String> header){
		

		ConnectivityManager cm= (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
		
		
		// Returns null when offline, when the join is interrupted, or when the response does not
		// parse, so callers cannot tell these cases apart.
		if (CommonUtil.isNetworkAvailable(cm)==false){
			return null;
		}
		
		RequestThread thread = new RequestThread(url, dto, header);
		thread.start();
		
		
		try {
			// join has no timeout, so the calling thread waits for the whole request.
			thread.join();
		} catch (Exception e) {
			Log.e("ScannerApiBO", e.toString());
			return null;
		}
		
		
		HashMap<String, Object> result = thread.parseJsonResponse();
		if(null==result) return null;
		
		return new ApiResponse(result);
	}
	
	// 4. String / Integer 값만 String 으로 변환
	public HashMap<String, String> toStringMap(HashMap<String, Object> objectDto) {

		
		Set<String> keySet = objectDto.keySet();
		Iterator<String> iter = keySet.iterator();
		HashMap<String, String> stringDto = new HashMap<String, String>();
		
		if (keySet.size()>0){
			while(iter.hasNext()){
				String key = iter.next();
				String newItem = "";
				
				// Only String and Integer values are kept; Integer 7 becomes "7". Any other type,
				// including null, is left out of the result.
				if (objectDto.get(key) instanceof String) {
					
					newItem = (String) objectDto.get(key);
					
				}else if (objectDto.get(key) instanceof Integer) {
					
					newItem = String.valueOf(objectDto.get(key));
					
				}else{
					continue;
				}
				stringDto.put(key, newItem);
				
			}
			
		}
		
		return stringDto;
	}
	
	public ApiResponse requestAll(String url, HashMap<String, Object> dto){
		
		try {

			// Checks connectivity through the activity instead of ConnectivityManager and sends no
			// headers; any exception in the whole path yields null.
			if (CommonUtil.isActivityOnline(activity)==false) return null;
			
			RequestThread thread = new RequestThread(url, dto);
			thread.start();
			
			try {
				thread.join();
			} catch (Exception e) {
				Log.e("ScannerApiBO", e.toString());
				return null;
			}
			
			
			HashMap<String, Object> result = thread.parseJsonResponse();
			if(null==result) return null;
			
			return new ApiResponse(result);
		} catch (Exception e) {
			Log.e("ScannerApiBO", e.toString());
			return null;
		}
	}
	
	
	public KeyConvertingMap toRecord(HashMap<String, Object> dto){
		
		Set<String> keySet = dto.keySet();
		Iterator<String> iter = keySet.iterator();
		KeyConvertingMap map = new KeyConvertingMap();

		if (keySet.size()>0){
			while(iter.hasNext()){
				String key = iter.next();
				
				Object raw;
				// Only Integer values are converted to strings; String and every other value are
				// stored unchanged through putRaw.
				if (dto.get(key) instanceof String) {
					raw = dto.get(key);
				}
				else if (dto.get(key) instanceof Integer) {
					raw = String.valueOf(dto.get(key));
				}
				else{
					raw = dto.get(key);
				}
				map.putRaw(key, raw);

			}
			
		}
		
		return map;
	}
	
	public List<KeyConvertingMap> query(String tableName, Map<String, String> params) {

		ScannerDao dao = new ScannerDao(context);
		List<KeyConvertingMap> list = null;
		
		try {
			
			if (dao.migrate(false)==false){
				
				return list;
			}
			
			StringBuilder sql = new StringBuilder("SELECT * FROM ");
			sql.append(tableName);
			
			
			Set<String> keySet = params.keySet();
			Iterator<String> iter = keySet.iterator();
			String[] strArgs = new String[keySet.size()];
			int index = 0;
			
			if (keySet.size() > 0) {
				sql.append(" WHERE ");
				
				while(iter.hasNext()){
					String key = iter.next();
					String column = CaseFormat.LOWER_CAMEL.to(CaseFormat.UPPER_UNDERSCORE, key);
					
					String value = params.get(key);
					
					
					// DOT_ID in DOT_INFO is compared case-insensitively by upper-casing both
					// sides: {dotId:"ab12"} becomes UPPER(DOT_ID)=? with "AB12".
					if(tableName.equals("DOT_INFO") && column.equals("DOT_ID")){
						
						sql.append("UPPER(");
						sql.append(column);
						sql.append(")");
						sql.append("=? AND ");
						strArgs[index] = value.toUpperCase();
					}else{
						sql.append(column);
						sql.append("=? AND ");
						strArgs[index] = value;
					}
					index++;
				}
				
				// Removes the trailing " AND " left by the loop.
				sql = new StringBuilder(sql.substring(0, sql.length()-5));
			}
			
			Cursor cursor = dao.database.rawQuery(sql.toString(), strArgs);
			
			// No matching rows returns null rather than an empty list, as do a failed migration
			// and any exception.
			if (cursor.getCount() == 0){
				cursor.close();
				return list;
			}
			
			list = CommonUtils.cursorToList(cursor);
			cursor.close();
			
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally{
			dao.close();
		}
		
		return list;
	}
	
	
	/**
	 * DB 에 저장되어 있는 DOT SEQ를 바탕으로 DOT 메타정보 Fetch해오는 메소드입니다. 
	 * */
	public KeyConvertingMap getDotBySeq(int dotSeq) {
		
		try {
			
			HashMap<String, String> paramMap = new HashMap<String, String>();
			paramMap.put("dotSeq", String.valueOf(dotSeq));
			
			List<KeyConvertingMap> list = this.query("DOT_INFO", paramMap);
			
			// query returns null when there are no rows, so a non-null list has at least one row.
			// The metadata and offline lists may be null, and they are attached to the first row
			// as they are.
			if (list != null) {
				List<KeyConvertingMap> metadataList = this.query("DOT_METADATA", paramMap);
				list.get(0).putRaw("metadataLang", metadataList);
				
				List<KeyConvertingMap> offlineList = this.query("DOT_OFFLINE_INFO", paramMap);
				list.get(0).putRaw("offlineFileInfo", offlineList);
				
			}else{
				return null;
			}
			return list.get(0);
		} catch (Exception e) {
			Log.e("ScannerApiBO", e.toString());
			return null;
		}
		
	}
}
