package com.game;

import java.io.InputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MusicPlayer
{

	// 可播放的音频文件名称（位于 /music 路径）
	private String[] musicFiles;

	// 当前实际使用的 Player
	private Player player;

	// 当前播放或选择的曲目索引
	public int track;

	// 音量（0–100）
	private int volume;

	// 是否立即开始播放 非0:播放 0:不播放
	public int playNow;

	public MusicPlayer()
	{
		// 初始化可播放音乐文件列表
		musicFiles = new String[] { "cover.mid", "bg0.mid", "dian.mid", "win.mid", "lose.mid" };
		playNow = 0; // 默认不播放
		volume = 50; // 默认音量为 50
	}

	// 播放指定曲目
	public final void play(int index)
	{
		this.track = index;
		System.out.println("播放音乐：" + index);
		// 停止并释放上一个 Player
		release();

		// 获取音乐文件路径
		String fileName = "/music/" + musicFiles[index];

		// 从 jar 中读取音频资源
		InputStream is = GameCanvas.getResourceStream("".getClass(), fileName);
		try
		{
			// 创建播放器（MIDI）
			player = Manager.createPlayer(is, "audio/midi");
			player.realize(); // 实现播放器资源
			player.prefetch(); // 预加载音频以提高播放效率
			player.setLoopCount(-1); // 无限循环播放

			// 获取音量控件并设置音量
			VolumeControl vc = (VolumeControl) ((Controllable) player).getControl("VolumeControl");
			vc.setLevel(volume);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		// 若允许立即播放，则启动播放
		if (playNow != 0)
		{
			try
			{
				player.start();
			}
			catch (MediaException e)
			{
				e.printStackTrace();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	// 停止播放
	public final void stop()
	{
		try
		{
			if (player == null)
				return; // 未创建播放器时不处理
			player.stop(); // 停止播放
		}
		catch (MediaException e)
		{
			e.printStackTrace();
		}
	}

	// 继续播放
	public final void resume()
	{
		try
		{
			if (player == null)
				return; // 未创建播放器时不处理
			player.start(); // 继续播放
		}
		catch (MediaException e)
		{
			e.printStackTrace();
		}
	}

	// 释放资源（停止、回收、关闭）
	public final void release()
	{
		try
		{
			// Before the first play, player is null; the resulting exception is swallowed, so
			// release() is harmless then. A closed player is dropped, so stop() and resume() skip it.
			player.stop(); // 停止播放
			player.deallocate(); // 释放播放器内部资源
			player.close(); // 关闭播放器
			player = null;
		}
		catch (Exception ignored)
		{
		}
	}
}
